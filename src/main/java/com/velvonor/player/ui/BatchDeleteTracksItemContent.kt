/*
 * Renders one lazy-list row as a single text line joining the track's title and artist, with the
 * track looked up by index in the list held by the instance.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track

class BatchDeleteTracksItemContent(
    private val items: List<Track>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val track = items[index]
        Text("${track.title} · ${track.artist}", Modifier.padding(horizontal = 0.dp, vertical = 4.dp), color = ResonanceColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
