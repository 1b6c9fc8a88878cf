/*
 * Holds fixed Compose content for a sync-package dialog as top-level lambda values, so every use
 * shares one instance rather than building a new lambda.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * The Spacer leaves 12dp below the description before the next list item.
 */
private val descriptionItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "将音频、封面与歌曲信息打包为 .resonance 文件，无需密码。按歌单名命名，重复导出会自动加序号。",
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(12.dp))
}
