/*
 * Reads the player type, stored as an enum constant name in the default shared preferences, and
 * falls back to STREAM when unset.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(name);
    }
}
