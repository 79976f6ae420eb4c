package com.AlmeRix.music;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
