/*
 * Holds the fixed composable pieces that the playlist dialogs plug into Material 3 slots: button
 * labels typed as RowScope lambdas, plus one plain field label and two close icons with no
 * receiver. Because they are vals on an object, each lambda is built once and the same instance is
 * passed on every recomposition. Cancel labels share the muted colour from ResonanceColors, while
 * confirm, create and delete labels keep the default text colour.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.velvonor.player.design.ResonanceColors

// Shared labels, icons and button contents for the playlist dialogs.
internal object ComposableSingletonsPlaylistDialogs {
  val newPlaylistText: @Composable RowScope.() -> Unit =
      @Composable { Text("新建歌单") }

  /**
   * Has no RowScope receiver, so it fits a plain composable slot such as a text field label rather
   * than button content.
   */
  val playlistNameLabel: @Composable () -> Unit =
      @Composable { Text("歌单名称") }

  val saveText: @Composable RowScope.() -> Unit =
      @Composable { Text("保存") }

  val saveCancelText: @Composable RowScope.() -> Unit =
      @Composable { Text("取消", color = ResonanceColors.muted) }

  val deletePlaylistText: @Composable RowScope.() -> Unit =
      @Composable { Text("删除歌单") }

  /**
   * Icon only; contentDescription gives accessibility services the close label, since no visible
   * text goes with it.
   */
  val closeIcon: @Composable () -> Unit =
      @Composable {
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "关闭",
          tint = ResonanceColors.muted
        )
      }

  val deletePlaylistCancelText: @Composable RowScope.() -> Unit =
      @Composable { Text("取消", color = ResonanceColors.muted) }

  val confirmDeleteText: @Composable RowScope.() -> Unit =
      @Composable { Text("确认删除") }

  val confirmDeleteCancelText: @Composable RowScope.() -> Unit =
      @Composable { Text("取消", color = ResonanceColors.muted) }

  val batchDeleteCancelText: @Composable RowScope.() -> Unit =
      @Composable { Text("取消", color = ResonanceColors.muted) }

  val confirmBatchDeleteText: @Composable RowScope.() -> Unit =
      @Composable { Text("确认批量删除") }

  val newPlaylistCloseIcon: @Composable () -> Unit =
      @Composable {
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = "关闭",
          tint = ResonanceColors.muted
        )
      }

  val newPlaylistCancelText: @Composable RowScope.() -> Unit =
      @Composable { Text("取消", color = ResonanceColors.muted) }
}
