/*
 * Shows a row label offering to retry only the failed steps, with their count.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.model.MusicTaskEntry

@Composable
fun RowScope.FreeFailuresLabel(freeFailures: List<MusicTaskEntry>) {
    // Only the list size is used; the entries themselves are ignored.
    Text("仅重试失败项（${freeFailures.size} 个步骤）")
}
