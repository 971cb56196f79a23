package com.sydeZa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's shared preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.sydeZa.PodcastPreferences";

    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none or an unknown name is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
