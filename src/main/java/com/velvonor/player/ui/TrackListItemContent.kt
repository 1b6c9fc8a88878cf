/*
 * Renders one track row in a lazy list. The class is itself the item-content lambda: the list
 * calls invoke with an index, and invoke picks that track from items. It derives the row's
 * current, playing and selected flags from the shared player state and selection set, then hands
 * everything to TrackRow. Clicks report the track together with filteredTracks, so the receiver
 * gets the whole visible list as context.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialTarget

class TrackListItemContent(
    private val items: List<Track>,
    private val playerState: PlayerState,
    private val selectedTrackIds: Set<String?>,
    private val firstPlayableId: String?,
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val filteredTracks: List<Track>,
    private val userPlaylists: List<com.velvonor.player.data.playlist.UserPlaylist>,
    private val onPlaylistMembershipChange: (String, Track, Boolean) -> Unit,
    private val onDeleteLocalTrack: (Track) -> Unit,
    private val onToggleFavorite: (Track) -> Unit,
    private val isMultiSelectMode: Boolean,
    private val onToggleTrackSelect: (String) -> Unit,
    private val onPlayNext: (Track) -> Unit,
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val track = items[index]
        val isCurrentTrack = playerState.currentTrack?.id == track.id
        // Both conditions must hold, so a paused current track is marked current but not playing.
        val isPlaying = playerState.currentTrack?.id == track.id && playerState.isPlaying
        val isSelected = selectedTrackIds.contains(track.id)
        // Item placement animation is applied only when reduced motion is off.
        val animateItems = !LocalReducedMotion.current
        val itemModifier = (if (animateItems) with(itemScope) { Modifier.animateItem() } else Modifier)
            .then(
                if (track.id == firstPlayableId) {
                    Modifier.tutorialTarget(TutorialTarget.TrackList)
                } else {
                    Modifier
                },
            )
        // Remembering the lambda keeps its identity across recompositions until the callback,
        // track or filtered list changes.
        val onClick = remember(onTrackSelected, track, filteredTracks) {
            { onTrackSelected(track, filteredTracks) }
        }
        TrackRow(
            track = track,
            isCurrentTrack = isCurrentTrack,
            isPlaying = isPlaying,
            onClick = onClick,
            playlists = userPlaylists,
            onAddToPlaylist = onPlaylistMembershipChange,
            onDeleteLocalTrack = onDeleteLocalTrack,
            onToggleFavorite = onToggleFavorite,
            modifier = itemModifier,
            isMultiSelectMode = isMultiSelectMode,
            isSelected = isSelected,
            onToggleSelect = remember(onToggleTrackSelect, track) {
                { onToggleTrackSelect(track.id) }
            },
            onPlayNext = onPlayNext,
        )
    }
}
