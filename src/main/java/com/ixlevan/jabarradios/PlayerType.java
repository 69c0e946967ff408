/*
 * With a single constant, every station plays the same way.
 */
package com.ixlevan.jabarradios;

/** How the stations play their tracks: streamed from where they are. */
public enum PlayerType {
    STREAM
}
