package com.ixlevan.jabarradios;

/** How the stations play their tracks: streamed from their source. */
enum PlayerType {
    STREAM
}
