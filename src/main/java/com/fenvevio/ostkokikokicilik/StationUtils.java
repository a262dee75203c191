/*
 * getSourceId returns the app label's resource id, and getSourceName turns such an id back into
 * text.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;

/**
 * Names the station the screens play, for the share text when no track is known: the station is
 * this app, so its source id is the app label's string resource.
 */
final class StationUtils {

    private StationUtils() {
    }

    /** The string resource of the app's label, or 0 if the label is plain text. */
    static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getSourceName(Context context, int sourceId) {
        // Any non-zero id is read as a string resource. 0 falls back to the label the package
        // manager reports for this app.
        if (sourceId != 0) {
            return context.getString(sourceId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
