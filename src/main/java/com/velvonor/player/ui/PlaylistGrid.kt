/*
 * Renders the playlist library tab as a lazy vertical grid whose column count follows the
 * available width. The grid shows, in order, a full-width favorites card, an optional
 * daily-recommendations card, a heading with a create button, an empty-state message when there
 * are no user playlists, and then one cell per playlist. The playlist with the fixed id
 * "resonance-daily-recommendations" feeds only the daily card and is filtered out of the regular
 * cells. Feature settings and the tutorial come from composition locals, and clicks go either to
 * the caller's callbacks or to the features' navigate handler.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.GalleryArtworkMount
import com.velvonor.player.design.GalleryTokens
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.musicDock
import com.velvonor.player.design.musicSleevePerspective
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The caller must supply contentPadding. Passing in a grid state lets the caller keep the scroll
 * position, while the default remembers a new one in this composition.
 */
@Composable
fun PlaylistListTab(playlists: List<Playlist>, onOpenPlaylist: (Playlist) -> Unit, onCreatePlaylist: () -> Unit, likedCount: Int = 0, onOpenFavorites: () -> Unit = {}, contentPadding: PaddingValues, state: LazyGridState = rememberLazyGridState()) {
    // Either local may be null, so every later use goes through safe calls: recommendations then
    // count as disabled and tutorial events are skipped.
    val features = LocalMusicFeatures.current
    val tutorial = LocalTutorial.current
    // The comparison with true turns missing features or settings into false rather than null.
    val dailyRecommendationsEnabled = features?.settings?.recommendationsEnabled == true
    // Only the first playlist with the daily id is used. When none exists, the card falls back to
    // seed 7, no artwork path and a count of 0.
    val dailyPlaylist = playlists.firstOrNull { it.id == "resonance-daily-recommendations" }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The breakpoints are half-open ranges. For example, 599dp gives 2 columns, 600dp gives 3
        // and 900dp gives 4.
        val columns = when {
            maxWidth < 600.dp -> 2
            maxWidth < 900.dp -> 3
            else -> 4
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The span of maxLineSpan makes this item fill a whole row whatever the column count.
            // The fixed key keeps its identity when the items after it change.
            item(key = "pinned-favorites", span = { GridItemSpan(maxLineSpan) }, contentType = "featured") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ResonanceColors.glassLight)
                        .clickable(role = Role.Button, onClick = onOpenFavorites)
                        .heightIn(min = 80.dp)
                        .padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.FavoriteBorder, contentDescription = null, tint = ResonanceColors.primary)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("我喜欢的音乐", style = MaterialTheme.typography.titleMedium)
                        // likedCount defaults to 0, so callers that omit it show "0 首".
                        Text("$likedCount 首", style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ResonanceColors.muted)
                }
            }
            // The card also appears while the tutorial has an active step, so the DailyCard
            // tutorial target exists even when recommendations are off.
            if (dailyRecommendationsEnabled || tutorial?.step != null) {
                item(key = "pinned-daily", span = { GridItemSpan(maxLineSpan) }, contentType = "featured") {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .musicDock()
                            .tutorialTarget(TutorialTarget.DailyCard)
                            .clickable(
                                role = Role.Button,
                                onClick = {
                                    features?.onNavigate?.invoke(if (dailyRecommendationsEnabled) LibraryDestination.Recommendations else LibraryDestination.Settings)
                                    if (dailyRecommendationsEnabled) tutorial?.event(TutorialCompletion.DailyOpened)
                                },
                            )
                            .semantics(mergeDescendants = true) {
                                // The merged description names the action that the click will
                                // actually take, matching the destination chosen above.
                                contentDescription = if (dailyRecommendationsEnabled) "打开每日推荐" else "每日推荐未开启，打开推荐设置"
                            },
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 76.dp)
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both the seed and the artwork path come from the daily playlist when
                            // it exists. The path is the first non-null artworkPath among its
                            // tracks.
                            AlbumArtwork(
                                seed = dailyPlaylist?.artworkSeed ?: 7,
                                modifier = Modifier.size(48.dp),
                                cornerRadius = 10.dp,
                                artworkPath = dailyPlaylist?.tracks?.firstNotNullOfOrNull { it.artworkPath },
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(
                                    "每日推荐",
                                    color = ResonanceColors.textPrimary,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    if (dailyRecommendationsEnabled) "${dailyPlaylist?.tracks?.size ?: 0} 首 · 按你的口味更新" else "开启推荐，发现下一首喜欢的歌",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = ResonanceColors.muted,
                                )
                            }
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ResonanceColors.muted)
                        }
                    }
                }
            }

            item(key = "playlist-heading", span = { GridItemSpan(maxLineSpan) }, contentType = "heading") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("我的歌单", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    // The create button carries the CreatePlaylist tutorial target, so the
                    // tutorial can point at it.
                    IconButton(onClick = onCreatePlaylist, Modifier.tutorialTarget(TutorialTarget.CreatePlaylist)) { Icon(Icons.Default.Add, "新建歌单") }
                }
            }
            // all returns true for an empty list, so the empty state appears both when there are
            // no playlists and when the only playlist is the daily one, for example [daily] or [].
            if (playlists.all { it.id == "resonance-daily-recommendations" }) item(key = "empty", span = { GridItemSpan(maxLineSpan) }, contentType = "empty") { EmptyState(Icons.AutoMirrored.Filled.QueueMusic, "新建第一个歌单", "点上角 + 新建收藏") }

            // The same id filter as the empty-state check keeps the daily playlist out of the
            // regular cells. Keys are playlist ids and must be unique among the remaining
            // playlists, because the lazy grid rejects duplicate keys.
            items(playlists.filterNot { it.id == "resonance-daily-recommendations" }, key = { it.id }, contentType = { "playlist" }) { playlist ->
                Column(
                    Modifier
                        .clickable(role = Role.Button, onClick = { onOpenPlaylist(playlist) })
                        .semantics(mergeDescendants = true) { contentDescription = "打开歌单 ${playlist.name}，${playlist.tracks.size} 首歌曲" },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The mount fills the cell width, and the artwork fills the mount.
                    GalleryArtworkMount(Modifier.fillMaxWidth().musicSleevePerspective()) {
                        AlbumArtwork(
                            seed = playlist.artworkSeed,
                            modifier = Modifier.fillMaxSize(),
                            cornerRadius = GalleryTokens.artworkCorner,
                            artworkPath = playlist.tracks.firstNotNullOfOrNull { it.artworkPath },
                        )
                    }
                    Text(
                        playlist.name,
                        modifier = Modifier.padding(start = 6.dp, top = 2.dp, end = 6.dp),
                        color = ResonanceColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "${playlist.tracks.size} 首歌曲",
                        modifier = Modifier.padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
                        color = ResonanceColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
