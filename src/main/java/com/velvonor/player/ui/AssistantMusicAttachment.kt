/*
 * Renders a list of tracks inside a rounded translucent card, each row showing artwork, title and
 * artist, followed by one button that hands the whole list to a queue callback. Tapping a row or
 * its play icon both call onPlay with that row's track, while the append button passes the full
 * list, unfiltered, to onAppend. The composable holds no state of its own.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track

/**
 * An empty list draws only the card and an append button that is disabled, since any on an empty
 * list is false.
 */
@Composable
fun AssistantMusicAttachment(
    tracks: List<Track>,
    onPlay: (Track) -> Unit,
    onAppend: (List<Track>) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        shape = RoundedCornerShape(16.dp),
        color = ResonanceColors.glassLight
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            tracks.forEachIndexed { index, track ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "播放 ${track.title}"
                        ) { onPlay(track) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AlbumArtwork(
                        track.artworkSeed,
                        Modifier.size(42.dp),
                        cornerRadius = 10.dp,
                        artworkPath = track.artworkPath,
                        audioSource = track.sourceUri
                    )
                    // weight(1f) gives the text column the space left between the 42 dp artwork
                    // and the icon button, so long titles ellipsize instead of pushing the button
                    // out of the row.
                    Column(
                        Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp)
                    ) {
                        Text(track.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        Text(track.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { onPlay(track) }) { Icon(Icons.Default.PlayArrow, "播放 ${track.title}") }
                }
                // Dividers go only between rows: with three tracks, indices 0 and 1 get one and
                // index 2, the lastIndex, does not.
                if (index != tracks.lastIndex) {
                    HorizontalDivider(color = ResonanceColors.divider.copy(alpha = 0.35f))
                }
            }
            // Enabled when at least one track has a non-blank source URI, with null, empty and
            // whitespace URIs all counting as missing, yet onAppend still receives every track,
            // including those without a source.
            TextButton(
                onClick = { onAppend(tracks) },
                enabled = tracks.any { !it.sourceUri.isNullOrBlank() }
            ) { AppendButtonContent() }
        }
    }
}

/** The label of the button that appends every attached track to the queue. */
@Composable
private fun AppendButtonContent() {
    Text("全部加入队列")
}
