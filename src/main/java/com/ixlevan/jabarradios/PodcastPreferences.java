/*
 * A static-only holder, never instantiated, that reads the player type from the audio activity's
 * private preferences file.
 */
package com.ixlevan.jabarradios;

import android.content.Context;

/** The player preferences the station screens share. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The saved player type, STREAM when none is saved. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences("com.ixlevan.jabarradios.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
