/*
 * Renders one row of a lazy track list. For an index, it looks up the track and derives its
 * active, playing and selected flags from the player state and the selection set. It then passes
 * those flags, the screen's callbacks and a motion-aware modifier to TrackRow.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

private class LibraryDetailItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String>,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val playable: List<Track>,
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
        // Indexes items directly, so an index outside items' bounds throws.
        val track = items[index]
        val current = playerState.currentTrack
        // Only ids are compared. With no current track, the null id never equals a track id, so
        // the row is neither active nor playing.
        val isActive = current?.id == track.id
        // Playing also needs the player to report playback, so a paused current track shows as
        // active but not playing.
        val isPlaying = current?.id == track.id && playerState.isPlaying
        val isSelected = track.id in selectedTrackIds
        val reducedMotion = LocalReducedMotion.current
        // When reduced motion is on, the row gets a plain Modifier and skips the placement
        // animation. animateItem is an extension on LazyItemScope, which is why it runs inside
        // with(scope).
        val animatedModifier = if (reducedMotion) Modifier else with(scope) { Modifier.animateItem() }
        // A tap passes playable, not items, as the list to onTrackSelected. trackNumber is
        // one-based, so index 0 shows as 1.
        TrackRow(
            track = track,
            isActive = isActive,
            isPlaying = isPlaying,
            onTap = { onTrackSelected(track, playable) },
            playlists = userPlaylists,
            onPlaylistMembershipChange = onPlaylistMembershipChange,
            onDeleteLocalTrack = onDeleteLocalTrack,
            onToggleFavorite = onToggleFavorite,
            modifier = animatedModifier,
            trackNumber = index + 1,
            isMultiSelectMode = isMultiSelectMode,
            isSelected = isSelected,
            onToggleSelect = { onToggleTrackSelect(track.id) },
            onPlayNext = onPlayNext,
        )
    }
}
