/*
 * Renders the retry label for a task row, warning when a retry may be billed.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.model.MusicTaskEntry

@Composable
internal fun RowScope.RetryStepLabel(
    entry: MusicTaskEntry,
) {
    // Uses the same kind check as RetryAction, which sends syncLyrics through the paid-retry
    // state.
    Text(if (entry.kind == "syncLyrics") "重新生成（可能计费）" else "重试此步骤")
}
