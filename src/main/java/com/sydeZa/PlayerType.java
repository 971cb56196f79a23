package com.sydeZa;

/**
 * How tracks are played. Its ordinal is sent as the PLAYER_TYPE extra, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
