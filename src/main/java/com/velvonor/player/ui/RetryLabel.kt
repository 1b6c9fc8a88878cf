/*
 * Picks the retry button text: syncLyrics tasks get a possible-charge warning, and other kinds get
 * plain retry wording.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.model.MusicTaskEntry

@Composable
fun RowScope.RetryLabel(task: MusicTaskEntry) {
    Text(if (task.kind == "syncLyrics") "重新生成（可能计费）" else "重试此步骤")
}
