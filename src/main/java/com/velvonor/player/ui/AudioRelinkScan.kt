/*
 * Collects the tracks the session reports as missing and records their count, then asks for a
 * directory and stores the candidate relink matches for them; the scanning flag is cleared on
 * every exit path.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.AudioRelinkSession
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchAudioRelinks
import com.velvonor.player.platform.LibraryServices

internal suspend fun MusicFeatureController.runAudioRelinkScan(
    tracks: List<Track>,
    missingCount: MutableState<Int>,
    matches: MutableState<List<AudioRelinkMatch>?>,
    scanning: MutableState<Boolean>,
) {
    try {
        val session = AudioRelinkSession(services as LibraryServices)
        val missing = session.missing(tracks)
        missingCount.value = missing.size
        // With nothing missing, the scan ends after setting a message, and matches keep their old
        // value.
        if (missing.isEmpty()) {
            message = "当前曲目均可读取"
            return
        }
        // A null directory ends the scan and leaves matches unchanged.
        val source = services.chooseRelinkDirectory() ?: return
        matches.value = matchAudioRelinks(missing, source)
    } finally {
        scanning.value = false
    }
}
