/*
 * Shows a filled heart for a track already marked favorite and an outlined heart otherwise, with a
 * different accessibility description for each state.
 */
package com.velvonor.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.velvonor.player.model.Track

@Composable
internal fun FavoriteIcon(track: Track) {
    Icon(
        if (track.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = if (track.isFavorite) "已收藏" else "收藏歌曲",
    )
}
