package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's shared preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.TelviLia.musik.rapper.BonezMC.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
