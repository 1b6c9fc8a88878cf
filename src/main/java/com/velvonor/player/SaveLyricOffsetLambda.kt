/*
 * Saves a lyric timing change through the optional music assistant, then applies the returned
 * offset to the lyrics session and to the generated and translated lyrics. This happens only if
 * that track is still playing. Failures other than cancellation become a user-facing message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import java.util.concurrent.CancellationException

@Suppress("FunctionNaming")
internal suspend fun saveAndApplyLyricOffset(
    services: PlatformServices,
    track: Track,
    current: Lyrics,
    delta: Long,
    lyricSession: LyricsSession,
    features: MusicFeatureController,
    player: MutableState<PlayerState>,
) {
    try {
        // With no music assistant, nothing is saved and no message is shown.
        val musicAssistant = services.musicAssistant ?: return
        musicAssistant.saveLyricOffset(track, current, delta)?.let { adjusted ->
            if (player.value.currentTrack?.id == track.id) {
                lyricSession.accept(track.id, adjusted)
                // Only the offset changes; absent generated or translated lyrics stay null.
                features.generatedLyrics = features.generatedLyrics?.copy(offsetMs = adjusted.offsetMs)
                features.translated = features.translated?.copy(offsetMs = adjusted.offsetMs)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a save failure.
        throw e
    } catch (e: Exception) {
        features.message = "歌词校准保存失败：${e.message}"
    }
}
