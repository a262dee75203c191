/*
 * Holds one reading of the station page. parse strips the tags, splits the text, fixes the title
 * in the constructor and then fills the six counters, which are package-visible fields. none()
 * returns a single shared instance whose counters are all 0 and whose title is empty.
 */
package com.fenvevio.ostkokikokicilik;

import android.text.Html;

/**
 * What a SHOUTcast v1 server reports about its station on the /7.html page: listener counts,
 * whether the source is on air (status 1), the bitrate and the song playing.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo NONE = new ShoutcastInfo("");

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String title;

    private ShoutcastInfo(String title) {
        this.title = title;
    }

    /** Stands for "no station info"; screens compare against it by reference. */
    static ShoutcastInfo none() {
        return NONE;
    }

    /** The song title, "" when the server reports none. */
    String getTitle() {
        return title;
    }

    /**
     * Parses the page body "current,status,peak,max,unique,bitrate,song title". The title may
     * itself contain commas, so the body is split into at most 7 values. Returns null when the
     * page is not such a list.
     */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String sevenHtml) {
        // For "<body>12,1,40,100,9,128,Artist - Song, Live</body>", removing the tags leaves six
        // numbers and "Artist - Song, Live". The limit of 7 keeps that title's comma intact in
        // values[6].
        String[] values = sevenHtml.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, such as an error page, is rejected here.
        if (values.length < 7) {
            return null;
        }
        // The title keeps the server's HTML escaping (e.g. &amp;), which fromHtml undoes
        ShoutcastInfo info = new ShoutcastInfo(Html.fromHtml(values[6]).toString().trim());
        try {
            // Spaces around the commas are allowed by trim. Any other non-number among the first
            // six values rejects the whole page.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
