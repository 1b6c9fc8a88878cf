/*
 * Draws one tile of a lazy grid of named track groups, styled as an artist or an album by the
 * artist flag. Content picks the pair at the grid index, builds artwork and two text lines from
 * its tracks, and passes the group name to onOpen on tap.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track

internal class CollectionGridItem(
    val items: List<Pair<String, List<Track>>>,
    val onOpen: (String) -> Unit,
    val artist: Boolean
) {
    @Composable
    context(_: LazyGridItemScope)
    fun Content(index: Int) {
        val (name, collectionTracks) = items[index]
        // first() throws on an empty list, so each group needs at least one track.
        val representative = collectionTracks.first()
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable(
                    role = Role.Button,
                    onClick = { onOpen(name) }
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = "打开${if (artist) "歌手" else "专辑"} $name，${collectionTracks.size} 首歌曲"
                }
        ) {
            AlbumArtwork(
                seed = representative.artworkSeed,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (artist) 1f else 1.1f)
                    .then(if (artist) Modifier.clip(CircleShape) else Modifier),
                cornerRadius = 14.dp,
                artworkPath = collectionTracks.firstNotNullOfOrNull { it.artworkPath }
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = name,
                color = ResonanceColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (artist) "${collectionTracks.size} 首歌曲"
                else "${representative.artist.ifBlank { "未知艺术家" }} · ${collectionTracks.size} 首",
                color = ResonanceColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
