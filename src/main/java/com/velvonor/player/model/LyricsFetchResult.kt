/*
 * The result of fetching lyrics: either the lyrics, or a message with a retryable flag.
 */
package com.velvonor.player.model

sealed interface LyricsFetchResult {
    data class Found(val lyrics: Lyrics) : LyricsFetchResult

    data class Unavailable(
        val message: String,
        val retryable: Boolean,
    ) : LyricsFetchResult
}
