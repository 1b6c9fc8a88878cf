/*
 * Groups tracks by album or by artist and shows each group as one cell of a lazy grid whose column
 * count follows the available width. Both tabs build sorted name-to-tracks pairs and pass them to
 * one shared grid. The tabs differ only in grouping key, click callback and content type. Two
 * helpers write a chosen sort or filter option into state owned by the caller.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackFilterOption
import com.velvonor.player.model.TrackSortOption

/**
 * A null option clears the sort choice, and the menu flag is reset to false after any choice.
 */
private fun selectSortOption(
    option: TrackSortOption?,
    selectedState: MutableState<TrackSortOption?>,
    menuExpandedState: MutableState<Boolean>
) {
    selectedState.value = option
    menuExpandedState.value = false
}

private fun selectFilterOption(
    option: TrackFilterOption,
    selectedState: MutableState<TrackFilterOption>
) {
    selectedState.value = option
}

@Composable
internal fun AlbumListTab(
    gridState: LazyGridState,
    tracks: List<Track>,
    onAlbumClick: (String) -> Unit,
    contentPadding: PaddingValues
) {
    // This is recomputed only when the tracks list changes. Blank album names share one fixed
    // label, so they form one group, and groups are ordered by name.
    val albums = remember(tracks) {
        tracks.groupBy { it.album.ifBlank { "未知专辑" } }.toList().sortedBy { it.first }
    }
    CollectionGrid(albums, gridState, contentPadding, isArtist = false, onClick = onAlbumClick)
}

@Composable
internal fun ArtistListTab(
    gridState: LazyGridState,
    tracks: List<Track>,
    onArtistClick: (String) -> Unit,
    contentPadding: PaddingValues
) {
    // Artists are grouped the same way as albums, but by artist name.
    val artists = remember(tracks) {
        tracks.groupBy { it.artist.ifBlank { "未知艺术家" } }.toList().sortedBy { it.first }
    }
    CollectionGrid(artists, gridState, contentPadding, isArtist = true, onClick = onArtistClick)
}

@Composable
private fun CollectionGrid(
    entries: List<Pair<String, List<Track>>>,
    gridState: LazyGridState,
    contentPadding: PaddingValues,
    isArtist: Boolean,
    onClick: (String) -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Column count grows with the available width
        val columns = when {
            maxWidth < 600.dp -> 2
            maxWidth < 900.dp -> 3
            else -> 4
        }
        val horizontalSpace = if (maxWidth < 600.dp) 16.dp else 22.dp
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.spacedBy(horizontalSpace)
        ) {
            items(
                entries,
                key = { it.first },
                contentType = { if (isArtist) "artist" else "album" }
            ) { entry ->
                CollectionGridItem(entries, onClick, isArtist).Content(entries.indexOf(entry))
            }
        }
    }
}
