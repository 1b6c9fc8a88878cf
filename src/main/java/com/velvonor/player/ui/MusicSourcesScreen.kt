/*
 * Two Compose screens for a music feature: one manages song-source configurations and
 * source-preference settings, the other reports download storage and lets the user release local
 * files. Both read a controller from LocalMusicFeatures and its assistant services, and draw
 * nothing if either is missing. They collect services.state as Compose state, so a running task
 * disables the actions that would start more work. Work is started through controller.launch, and
 * results return either through services.state or through a screen-local report variable, while
 * formatMusicBytes renders byte counts for both screens.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.model.MusicStorageReport

import kotlinx.coroutines.Job

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MusicSourcesScreen(compact: Boolean, onBack: () -> Unit) {
    // Returning early here leaves the screen blank when the feature controller or its assistant
    // services are absent.
    val controller = LocalMusicFeatures.current ?: return
    val services = controller.assistant ?: return
    val musicState by services.state.collectAsState()
    // The state holder itself, not just its current text, is handed to installSourceUrlAndReport,
    // so that call works with the live field value.
    val configUrlState = remember { mutableStateOf("") }
    var configUrl by configUrlState
    // This single flag gates every import, toggle and remove control below while a music task is
    // in progress.
    val running = musicState.task.running
    Column(Modifier.fillMaxSize().padding(horizontal = if (compact) 16.dp else 28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
            Text("歌源", style = MaterialTheme.typography.headlineMedium)
        }
        LazyColumn(contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            item { Text("导入兼容的歌源配置后即可在线搜索和下载。", style = MaterialTheme.typography.bodyMedium) }
            item {
                Button(onClick = {
                    controller.searchOnline = true
                    controller.onNavigate(LibraryDestination.Discover)
                }) { Text("在线发现") }
            }
            item {
                OutlinedTextField(configUrl, { configUrl = it }, Modifier.fillMaxWidth(), enabled = !running, label = { Text("歌源配置链接") }, maxLines = 2)
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { controller.launch { chooseAndInstallSource(controller, services) } }, enabled = !running) { Text("导入文件") }
                    Button(
                        onClick = { controller.launch { installSourceUrlAndReport(services, controller, configUrlState) } },
                        enabled = !running && (configUrl.startsWith("https://") || configUrl.startsWith("http://")),
                    ) { Text("从链接导入") }
                    OutlinedButton(onClick = { controller.launch { restoreBuiltinSourcesAndReport(services, controller) } }, enabled = !running) { Text("更新全部") }
                }
            }
            // Rows are keyed by source id, so ids must be unique within sources; LazyColumn
            // rejects duplicate keys at runtime.
            items(musicState.sources, key = { it.id }) { source ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(source.name, style = MaterialTheme.typography.titleMedium)
                        // Capability keys pass through sourceCapabilityLabel, so ["search",
                        // "getLyric", "custom"] shows as "搜索 · 歌词 · custom".
                        Text(source.capabilities.joinToString(" · ") { sourceCapabilityLabel(it) }, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(source.enabled, EnableSourceToggle(controller, services, source), enabled = !running)
                    OutlinedButton(onClick = RemoveSourceAction(controller, services, source), enabled = !running) { Text("移除") }
                }
            }
            item {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("保留原音轨格式", Modifier.weight(1f))
                    // These switches save a changed copy of the settings immediately, unlike the
                    // UID field below, which waits for its save button.
                    Switch(controller.settings.preserveOriginalAudio, { controller.save(controller.settings.copy(preserveOriginalAudio = it)) })
                }
                Text("兼容时直接保存音轨；关闭后转换为 MP3。提高输出码率不会恢复原音源细节。", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("允许 B 站补充来源", Modifier.weight(1f))
                    Switch(controller.settings.bilibiliFallback, { controller.save(controller.settings.copy(bilibiliFallback = it)) })
                }
                // Keying remember on the saved value keeps unsaved edits across recompositions but
                // resets the field whenever the stored setting changes.
                var preferredBilibiliUids by remember(controller.settings.preferredBilibiliUids) { mutableStateOf(controller.settings.preferredBilibiliUids) }
                // Typed input is capped at 500 characters, and surrounding whitespace is trimmed
                // only when it is saved.
                OutlinedTextField(preferredBilibiliUids, { preferredBilibiliUids = it.take(500) }, label = { Text("优先 UID") }, modifier = Modifier.fillMaxWidth(), maxLines = 2)
                Text("填写后自动候选限定这些 UID；所有自动候选仍排除 MV、现场及剪辑。账号名称和 Hi-Res 标题不构成音质认证。", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = {
                    controller.save(controller.settings.copy(preferredBilibiliUids = preferredBilibiliUids.trim()))
                    controller.message = "来源偏好已保存"
                }) { Text("保存来源偏好") }
            }
            // The progress row appears only while a task runs, and its cancel action goes straight
            // to the services.
            if (running) item { MusicTaskProgress(musicState.task.progress, services::cancel) }
            // controller.message is shared, so a message set on another screen may also appear
            // here until it is cleared.
            if (controller.message.isNotBlank()) item { Text(controller.message, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

@Composable
internal fun MusicStorageScreen(compact: Boolean, onBack: () -> Unit) {
    val controller = LocalMusicFeatures.current ?: return
    val services = controller.assistant ?: return
    val musicState by services.state.collectAsState()
    // The report stays null until the first scan completes, so the totals and the entry list start
    // out empty.
    var report by remember { mutableStateOf<MusicStorageReport?>(null) }
    var confirmRelease by remember { mutableStateOf<List<ManagedAudioEntry>>(emptyList()) }
    var loadingReport by remember { mutableStateOf(false) }

    // Reloads the storage report; the loading flag is cleared even when the scan fails.
    fun refresh(duplicates: Boolean = false): Job = controller.launch {
        loadingReport = true
        try {
            report = services.storageReport(duplicates)
        } finally {
            loadingReport = false
        }
    }
    // A Unit key runs this scan once when the screen enters composition, without the duplicate
    // search.
    LaunchedEffect(Unit) { refresh() }
    // busy also covers the local report scan, which task.running does not reflect.
    val busy = musicState.task.running || loadingReport
    Column(Modifier.fillMaxSize().padding(horizontal = if (compact) 16.dp else 28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
            Text("下载与空间", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            TextButton({ refresh() }, enabled = !busy) { Text("刷新") }
        }
        LazyColumn(contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            item {
                report?.let {
                    Text("已登记下载 ${formatMusicBytes(it.managedBytes)}", style = MaterialTheme.typography.titleLarge)
                    Text("临时 ${formatMusicBytes(it.temporaryBytes)} · 已保存 ${formatMusicBytes(it.savedBytes)}\n设备可用 ${formatMusicBytes(it.freeBytes)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text("只管理已确认由应用创建的下载；手机其他目录的音频不参与自动清理。释放本地下载会保留歌曲信息、收藏和歌单关系，重新下载取决于原歌源是否可用。", style = MaterialTheme.typography.bodySmall)
            }
            item {
                var temporaryLimit by remember(controller.settings.temporaryStorageMb) { mutableStateOf(controller.settings.temporaryStorageMb.toString()) }
                // Only up to four digits are kept; when saved, the value is clamped to 64..8192,
                // so "9999" stores 8192, "10" stores 64 and an empty field stores 512.
                OutlinedTextField(temporaryLimit, { temporaryLimit = it.filter(Char::isDigit).take(4) }, label = { Text("临时歌曲清理上限") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                TextButton(onClick = {
                    controller.save(controller.settings.copy(temporaryStorageMb = temporaryLimit.toIntOrNull()?.coerceIn(64, 8192) ?: 512))
                    controller.message = "空间上限已保存"
                }) { Text("保存上限") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { confirmRelease = report?.entries.orEmpty().filter { !it.saved && !it.playing && it.bytes > 0L } },
                        enabled = !busy && (report?.temporaryBytes ?: 0L) > 0L,
                    ) { Text("选择释放") }
                    // The duplicate search replaces the current report with a new scan rather than
                    // adding to it.
                    TextButton({ refresh(duplicates = true) }, enabled = !busy) { Text("查找重复") }
                }
            }
            // Entries are keyed by track id, so one track must not appear twice in a report.
            items(report?.entries.orEmpty(), key = { it.track.id }) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.track.title, maxLines = 1)
                        Text(formatMusicBytes(entry.bytes), style = MaterialTheme.typography.bodySmall)
                    }
                    // A single release is allowed even for saved entries, unlike bulk selection;
                    // only playing or empty entries are blocked.
                    TextButton({ confirmRelease = listOf(entry) }, enabled = !busy && !entry.playing && entry.bytes > 0L) { Text("释放") }
                }
            }
            if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (controller.message.isNotBlank()) item { Text(controller.message, color = MaterialTheme.colorScheme.primary) }
        }
    }
    if (confirmRelease.isNotEmpty()) {
        // The selection is copied before the confirm action clears confirmRelease, so the
        // coroutine and dialog text still see the chosen entries.
        val releaseList = confirmRelease
        FrostedAlertDialog(
            onDismissRequest = { confirmRelease = emptyList() },
            confirmButton = {
                TextButton({
                    // Clearing the selection first closes the dialog at once instead of waiting
                    // for the cleanup to finish.
                    confirmRelease = emptyList()
                    controller.launch {
                        // The user confirmed these entries, so saved ones picked one by one are released too.
                        services.cleanupDownloads(releaseList.map { it.track.id }, includeSaved = true)
                        // The report is reloaded after cleanup without the duplicate search, and
                        // loadingReport is not set for this work.
                        report = services.storageReport(false)
                    }
                }) { Text("释放") }
            },
            dismissButton = { TextButton({ confirmRelease = emptyList() }) { Text("取消") } },
            title = { Text("释放本地下载") },
            text = { Text("将释放 ${releaseList.size} 首，共约 ${formatMusicBytes(releaseList.sumOf { it.bytes })}。保留歌曲信息、收藏和歌单关系；播放中的文件会保留。重新下载需要原歌源可用。") },
        )
    }
}

/**
 * Known capability keys map to short labels, and any other key is shown unchanged.
 */
private fun sourceCapabilityLabel(capability: String): String = when (capability) {
    "search" -> "搜索"; "getMediaSource" -> "音频"; "getLyric" -> "歌词"; "getTopLists" -> "榜单"
    "getTopListDetail" -> "榜单歌曲"; "getMusicInfo" -> "歌曲详情"; "getAlbumInfo" -> "专辑"; "getMusicSheetInfo" -> "歌单"
    else -> capability
}

/**
 * Units are binary: from 1 GiB up the value shows two decimals in GB, so 1610612736 bytes gives
 * "1.50 GB", while 524288 bytes gives "0.5 MB". String.format uses the default locale, so the
 * decimal separator can vary by device.
 */
internal fun formatMusicBytes(value: Long): String = when {
    value >= 1024L * 1024L * 1024L -> String.format("%.2f GB", value.toDouble() / (1024 * 1024 * 1024))
    else -> String.format("%.1f MB", value.toDouble() / (1024 * 1024))
}
