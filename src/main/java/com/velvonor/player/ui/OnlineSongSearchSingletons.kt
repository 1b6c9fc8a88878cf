/*
 * Keeps the button and title texts for online song search and download as composable lambdas, each
 * built once when the object initializes. Every caller reads the same instance, and no lambda
 * takes parameters or holds state, so sharing them has no side effects.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OnlineSongSearchSingletons {
    val searchOnlineSongsButtonText: @Composable RowScope.() -> Unit = { Text("搜索在线歌曲") }
    val manageSourcesButtonText: @Composable RowScope.() -> Unit = { Text("管理歌源") }
    val showAllButtonText: @Composable RowScope.() -> Unit = { Text("显示全部") }
    val verifyAndDownloadButtonText: @Composable RowScope.() -> Unit = { Text("核对并下载") }
    val switchSourceButtonText: @Composable RowScope.() -> Unit = { Text("换来源") }
    val downloadButtonText: @Composable RowScope.() -> Unit = { Text("下载") }
    val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }
    /**
     * Unlike its neighbours, this one has no RowScope receiver, so it fits a plain composable slot
     * rather than a row-scoped one.
     */
    val downloadSongsTitle: @Composable () -> Unit = { Text("下载歌曲") }
    val downloadToLibraryOnlyText: @Composable RowScope.() -> Unit = { Text("仅下载到曲库") }
}
