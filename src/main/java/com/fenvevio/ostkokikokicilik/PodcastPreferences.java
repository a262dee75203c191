/*
 * Reads the chosen PlayerType from the app's default shared preferences, where it is stored as the
 * name of its enum constant.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences; STREAM when none or an unknown name is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // Names must match a constant exactly, case included. A stored "stream" or a renamed
            // constant falls back to STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
