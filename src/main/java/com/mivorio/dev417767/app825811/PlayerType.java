/*
 * Declares a single playback mode, STREAM.
 */
package com.mivorio.dev417767.app825811;

/**
 * How podcast episodes are played: streamed as they download.
 */
enum PlayerType {
    STREAM
}
