/*
 * Checks whether the active tutorial step's completion condition already holds in the app's
 * settings, library, player state and playlists, and reports that step to the tutorial controller
 * when it does. It changes nothing itself and does its work only through tutorial.event. It is
 * meant to be called again after state changes, because each call tests only the current step.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.DAILY_PLAYLIST_ID
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.TutorialController

internal fun checkTutorialStep(
    tutorial: TutorialController,
    features: MusicFeatureController,
    importedTracks: MutableState<List<Track>>,
    playerState: MutableState<PlayerState>,
    playlists: MutableState<List<Playlist>>
) {
    // Nothing is checked while no tutorial step is active.
    val currentStep = tutorial.step ?: return
    val complete = when (currentStep.completion) {
        TutorialCompletion.CookieAvailable ->
            features.settings.bilibiliCookie.isNotBlank()
        TutorialCompletion.AiConfigured ->
            features.settings.connections.any {
                it.provider == features.settings.assistantProvider && it.configured
            }
        // Only tracks with a source URI count as available music.
        TutorialCompletion.MusicAvailable ->
            importedTracks.value.any { it.sourceUri != null }
        TutorialCompletion.TrackSelected ->
            playerState.value.currentTrack != null
        TutorialCompletion.TrackFavorite ->
            playerState.value.currentTrack?.isFavorite == true
        // The daily playlist does not count, so only a user-created playlist completes this step.
        TutorialCompletion.PlaylistCreated ->
            playlists.value.any { it.id != DAILY_PLAYLIST_ID }
        TutorialCompletion.TrackAdded -> {
            // Passes only when the playing track sits in a non-daily playlist; a track found only
            // in the daily playlist leaves the step open.
            val currentId = playerState.value.currentTrack?.id
            currentId != null && playlists.value.any {
                it.id != DAILY_PLAYLIST_ID &&
                    it.tracks.any { track -> track.id == currentId }
            }
        }
        TutorialCompletion.RecommendationsEnabled ->
            features.settings.recommendationsEnabled
        TutorialCompletion.FloatingEnabled -> features.settings.floatingLyrics
        // These are completed by the screens themselves through tutorial.event.
        TutorialCompletion.PlayerOpened, TutorialCompletion.LyricsViewed, TutorialCompletion.QueueViewed,
        TutorialCompletion.VideoFormOpened, TutorialCompletion.ChatSent, TutorialCompletion.DailyOpened -> false
        null -> false
    }
    // The null branch yields false, so the non-null assertion runs only when a completion exists.
    if (complete) tutorial.event(currentStep.completion!!)
}
