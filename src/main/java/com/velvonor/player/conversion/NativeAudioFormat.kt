/*
 * Pairs each audio format with a file extension; Unknown uses "bin".
 */
package com.velvonor.player.conversion

enum class NativeAudioFormat(val extension: String) {
    Mp3("mp3"),
    Flac("flac"),
    Ogg("ogg"),
    Unknown("bin")
}
