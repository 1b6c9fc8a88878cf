/*
 * Renders a library detail page for favorites, one playlist, one album or one artist as a single
 * lazy list. The detail kind picks the title, subtitle, artwork and track list. Only tracks with a
 * source are passed to the header and shown as numbered rows. Taps, selection, favorites, playlist
 * adds and deletes are all reported through callbacks, so every state change happens in the
 * caller. Player state is read only to mark the current row and whether it is playing.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

@Composable
internal fun LibraryDetailView(
        detail: LibraryDetail,
        playlists: List<Playlist>,
        libraryTracks: List<Track>,
        favoriteTracks: List<Track>,
        playerState: PlayerState,
        onBack: () -> Unit,
        onPlayTrack: (Track, List<Track>) -> Unit,
        targetPlaylists: List<Playlist>,
        onAddToPlaylist: (Track, String, Boolean) -> Unit,
        onToggleFavorite: (Track) -> Unit,
        onPlayNext: (Track) -> Unit,
        onEnqueue: (List<Track>) -> Unit,
        onPlayAll: () -> Unit,
        onShuffle: () -> Unit,
        isSelecting: Boolean = false,
        selectedTrackIds: Set<String> = emptySet(),
        onToggleSelection: (String) -> Unit = {},
        horizontalPadding: Dp,
        onDelete: ((Track) -> Unit)? = null,
        onDetails: (Track) -> Unit = {},
        onRename: (() -> Unit)? = null,
        onDeletePlaylist: (() -> Unit)? = null,
) {
    // Resolve the header texts, artwork and track list for the kind of detail page shown
    val title: String
    val subtitle: String
    val artworkSeed: Int
    val artworkPath: String?
    val tracks: List<Track>
    // Every branch must assign all five values, since Kotlin checks definite assignment, so a new
    // detail kind needs its own branch that sets each one.
    when (detail) {
        LibraryDetail.Favorites -> {
            subtitle = "${favoriteTracks.size} 首歌曲"
            // With no favorites the seed falls back to 9. The path comes from the first favorite
            // that has artwork, which need not be the first favorite.
            artworkSeed = favoriteTracks.firstOrNull()?.artworkSeed ?: 9
            artworkPath = favoriteTracks.firstNotNullOfOrNull { it.artworkPath }
            title = "我的收藏"
            tracks = favoriteTracks
        }
        is LibraryDetail.PlaylistDetail -> {
            // If no playlist matches the id, the page shows an empty title, "0 首歌曲" and a seed of
            // 0 with no artwork path.
            val playlist = playlists.firstOrNull { it.id == detail.playlistId }
            title = playlist?.name ?: ""
            subtitle = playlist?.subtitle ?: "0 首歌曲"
            val playlistTracks = playlist?.tracks ?: emptyList()
            artworkSeed = playlist?.artworkSeed ?: 0
            artworkPath = playlistTracks.firstNotNullOfOrNull { it.artworkPath }
            tracks = playlistTracks
        }
        is LibraryDetail.AlbumDetail -> {
            // Library tracks come before playlist tracks, so distinctBy keeps the library copy of
            // a track that also appears in a playlist. A blank album is compared as "未知专辑", so
            // opening that label gathers every track without an album.
            val albumTracks = (libraryTracks + playlists.flatMap { it.tracks })
                    .distinctBy { it.id }
                    .filter { it.album.ifBlank { "未知专辑" } == detail.album }
            title = detail.album
            // Artist is taken from the first matching track, with blank shown as "未知艺术家". With no
            // matches the subtitle becomes " · 0 首歌曲".
            val artist = albumTracks.firstOrNull()?.artist?.ifBlank { "未知艺术家" }
            subtitle = "${artist ?: ""} · ${albumTracks.size} 首歌曲"
            artworkSeed = albumTracks.firstOrNull()?.artworkSeed ?: 0
            artworkPath = albumTracks.firstNotNullOfOrNull { it.artworkPath }
            tracks = albumTracks
        }
        is LibraryDetail.ArtistDetail -> {
            // Uses the same merge and de-duplication as albums, matched on artist, with blank
            // names grouped under "未知艺术家".
            val artistTracks = (libraryTracks + playlists.flatMap { it.tracks })
                    .distinctBy { it.id }
                    .filter { it.artist.ifBlank { "未知艺术家" } == detail.artist }
            title = detail.artist
            subtitle = "${artistTracks.size} 首歌曲"
            artworkSeed = artistTracks.firstOrNull()?.artworkSeed ?: 0
            artworkPath = artistTracks.firstNotNullOfOrNull { it.artworkPath }
            tracks = artistTracks
        }
    }
    // Only tracks with a source can be played
    val playableTracks = tracks.filter { it.sourceUri != null }
    // The state is remembered across recompositions, so the scroll position holds when the track
    // data changes.
    val listState = rememberLazyListState()
    LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = horizontalPadding, end = horizontalPadding, bottom = 24.dp)
    ) {
        // The header receives only playable tracks. onPlayAll and onShuffle take no list, so what
        // they play is left to the caller.
        item { LibraryDetailHeader(onBack = onBack, onPlay = onPlayAll, onShuffle = onShuffle, title = title, subtitle = subtitle, tracks = playableTracks, seed = artworkSeed, artworkPath = artworkPath, onRename = onRename, onDelete = onDeletePlaylist) }
        when {
            // The empty state is chosen from the full track list. Rows come from the playable list
            // keyed by track id, and Compose requires those keys to be unique. Numbering runs 1,
            // 2, 3 over playable tracks only, and a click hands that same list over as the play
            // queue.
            tracks.isEmpty() -> {
                item { EmptyState(Icons.Default.LibraryMusic, "这里还没有歌曲", "导入音乐或把歌曲加入歌单后会显示在这里", Modifier.fillMaxWidth().height(220.dp)) }
            }
            else -> itemsIndexed(playableTracks, { _, track -> track.id }) { index: Int, track: Track ->
                TrackRow(
                        track = track,
                        trackNumber = index + 1,
                        isActive = playerState.currentTrack?.id == track.id,
                        isPlaying = playerState.currentTrack?.id == track.id && playerState.isPlaying,
                        selected = track.id in selectedTrackIds,
                        playlists = targetPlaylists,
                        selectionMode = isSelecting,
                        onClick = { onPlayTrack(track, playableTracks) },
                        onAddToPlaylist = onAddToPlaylist,
                        onFavorite = onToggleFavorite,
                        onDetails = onDetails,
                        onPlayNext = onPlayNext,
                        onSelectClick = { onToggleSelection(track.id) },
                        onDelete = onDelete,
                )
            }
        }
        // Adds 110dp of scrollable space after the last row, on top of the 24dp bottom content
        // padding.
        item { Spacer(Modifier.height(110.dp)) }
    }
}
