/*
 * Lyrics UI states: idle, loading, ready with lyrics, or unavailable with a message and a
 * retryable flag.
 */
package com.velvonor.player.model

sealed interface LyricsUiState {
    data object Idle : LyricsUiState

    data object Loading : LyricsUiState

    data class Ready(val lyrics: Lyrics) : LyricsUiState

    data class Unavailable(
        val message: String,
        val retryable: Boolean,
    ) : LyricsUiState
}
