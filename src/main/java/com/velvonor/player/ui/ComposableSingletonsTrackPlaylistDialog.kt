/*
 * Fixed composable lambdas that each render one Chinese text string, kept as object vals so each
 * lambda is built once and reused on every recomposition.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsTrackPlaylistDialog {
  /**
   * Typed as a RowScope extension so it fits the content slot of Material3 buttons, which runs
   * inside a row; the other button lambdas below share this type.
   */
  val cancelButtonContent: (@Composable() (RowScope.() -> Unit)) = @Composable { Text("取消") }
  val addToPlaylistTitle: (@Composable() () -> Unit) = @Composable { Text("加入歌单") }
  val searchPlaylistLabel: (@Composable() () -> Unit) = @Composable { Text("搜索歌单") }
  val playlistNameLabel: (@Composable() () -> Unit) = @Composable { Text("歌单名称") }
  val createPlaylistSupportingText: (@Composable() () -> Unit) = @Composable { Text("完成后新建歌单并加入这首歌") }
  val cancelCreateButtonContent: (@Composable() (RowScope.() -> Unit)) = @Composable { Text("取消新建") }
  val createPlaylistButtonContent: (@Composable() (RowScope.() -> Unit)) = @Composable { Text("新建歌单") }
}
