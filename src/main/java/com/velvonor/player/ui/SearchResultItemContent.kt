/*
 * Renders one search result row. It looks up the track at an index, derives its active, playing
 * and selected flags from the player state and the selection set, and hands them with the screen's
 * callbacks to TrackRow. Unlike a numbered list row, it passes no trackNumber.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

private class SearchResultItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String>,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val results: List<Track>,
    private val userPlaylists: List<Any?>,
    private val onPlaylistMembershipChange: (Any?, Any?, Any?) -> Unit,
    private val onDeleteLocalTrack: (Any?) -> Unit,
    private val onToggleFavorite: (Any?) -> Unit,
    private val isMultiSelectMode: Boolean,
    private val onToggleTrackSelect: (String) -> Unit,
    private val onPlayNext: (Any?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items' bounds throws here.
        val track = items[index]
        val current = playerState.currentTrack
        // Only ids are compared. A null current track never matches, so both active and playing
        // come out false.
        val isActive = current?.id == track.id
        // Playing also needs playerState.isPlaying, so a paused current track is active but not
        // playing.
        val isPlaying = current?.id == track.id && playerState.isPlaying
        val isSelected = track.id in selectedTrackIds
        val reducedMotion = LocalReducedMotion.current
        // With reduced motion on, a plain Modifier skips the placement animation. animateItem
        // needs the LazyItemScope receiver, which is why it runs inside with(scope).
        val animatedModifier = if (reducedMotion) Modifier else with(scope) { Modifier.animateItem() }
        // A tap hands onTrackSelected the full results list as its list argument, not items.
        TrackRow(
            track = track,
            isActive = isActive,
            isPlaying = isPlaying,
            onTap = { onTrackSelected(track, results) },
            playlists = userPlaylists,
            onPlaylistMembershipChange = onPlaylistMembershipChange,
            onDeleteLocalTrack = onDeleteLocalTrack,
            onToggleFavorite = onToggleFavorite,
            modifier = animatedModifier,
            isMultiSelectMode = isMultiSelectMode,
            isSelected = isSelected,
            onToggleSelect = { onToggleTrackSelect(track.id) },
            onPlayNext = onPlayNext,
        )
    }
}
