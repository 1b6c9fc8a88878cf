/*
 * Shows a playlist's name as plain text inside a row, such as a button's content.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.model.Playlist

@Composable
internal fun RowScope.PlaylistNameLabel(list: Playlist) {
    Text(list.name)
}
