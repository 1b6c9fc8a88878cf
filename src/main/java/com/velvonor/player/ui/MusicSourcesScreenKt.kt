/*
 * Private composables that each show one fixed piece of Chinese interface text or a small Material
 * 3 element: a back-arrow icon, source notes, button labels, field hints and a progress bar. None
 * takes parameters or holds state, so every call composes the same output using the current
 * theme's typography and colors.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun backIcon() {
    // The content description gives screen readers the label 返回 ("back") for this arrow.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@Composable
private fun sourceNotes() {
    // The three texts are emitted one after another with no container, so the caller's layout
    // decides how they stack.
    Text("内置网易云音乐、酷我音乐、酷狗音乐、QQ 音乐及 Internet Archive 独立音乐目录。", style = MaterialTheme.typography.bodyMedium)
    Text("平台授权、地区与网络会影响可用性；付费或受限音频不会自动解锁。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Text("搜索歌曲无需配置 AI，也不消耗模型额度。下载、封面和歌词优先使用同一歌曲来源。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun searchOnlineButtonText() {
    Text("搜索在线歌曲")
}

@Composable
private fun sourceUrlHint() {
    Text("歌源 .js 或订阅 JSON 地址")
}

@Composable
private fun restoreBuiltInButtonText() {
    Text("恢复内置歌源")
}

@Composable
private fun importFromUrlText() {
    Text("从地址导入")
}

@Composable
private fun chooseJsFileText() {
    Text("选择 .js 文件")
}

@Composable
private fun uninstallSourceText() {
    Text("卸载歌源（保留已下载歌曲）")
}

@Composable
private fun biliUidHint() {
    Text("优先检索的 B 站 UID，逗号分隔")
}

@Composable
private fun saveAccountScopeText() {
    Text("保存账号范围")
}

@Composable
private fun downloadsBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@Composable
private fun refreshText() {
    Text("刷新")
}

@Composable
private fun tempLimitHint() {
    // The hint only states the 64–8192 MB range; nothing in this function enforces it.
    Text("临时下载上限 MB（64–8192）")
}

@Composable
private fun saveLimitText() {
    Text("保存上限")
}

@Composable
private fun clearTempText() {
    Text("清理临时下载")
}

@Composable
private fun checkDuplicatesText() {
    Text("检查重复文件")
}

@Composable
private fun releaseLocalText() {
    Text("释放本地下载")
}

@Composable
private fun redownloadText() {
    Text("重新下载")
}

@Composable
private fun progressIndicatorItem() {
    // No progress value is passed, so the bar is indeterminate and stretches to the full width of
    // its parent.
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
private fun releaseDownloadText() {
    Text("释放下载")
}

@Composable
private fun cancelText() {
    Text("取消")
}

@Composable
private fun releaseLocalTextAlt() {
    Text("释放本地下载")
}
