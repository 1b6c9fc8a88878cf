/*
 * Holds three button-content lambdas for the playback error dialog; each draws one fixed label in
 * a RowScope, the receiver that Material 3 button content slots take.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents for the playback error dialog.
internal object ComposableSingletonsPlaybackErrorDialog {
  val retryText: @Composable RowScope.() -> Unit =
      @Composable { Text("重试播放") }

  val acknowledgeText: @Composable RowScope.() -> Unit =
      @Composable { Text("知道了") }

  val closeText: @Composable RowScope.() -> Unit =
      @Composable { Text("关闭") }
}
