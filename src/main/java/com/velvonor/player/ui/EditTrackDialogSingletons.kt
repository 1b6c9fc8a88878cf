/*
 * Keeps the text for a track-editing dialog's three fields and two buttons as composable lambdas,
 * each created once when the object initializes and then reused on every read.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.design.ResonanceColors

internal object EditTrackDialogSingletons {
    val songTitleLabel: @Composable () -> Unit = { Text("歌曲标题") }
    val artistLabel: @Composable () -> Unit = { Text("歌手 / 艺术家") }
    val albumLabel: @Composable () -> Unit = { Text("专辑名称") }
    /**
     * Only the cancel label sets a colour, ResonanceColors.muted; the RowScope receiver lets it
     * fill row-scoped content slots.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消", color = ResonanceColors.muted) }
    val saveButtonText: @Composable RowScope.() -> Unit = { Text("保存") }
}
