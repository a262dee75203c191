/*
 * Sent by ordinal, so inserting or reordering constants changes what a given extra value means.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * How remote tracks are played: streamed while playing, or downloaded first. The ordinal is what
 * the screens send as the player type extra (0 for STREAM).
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
