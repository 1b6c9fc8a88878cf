/*
 * Builds the tools tab and the pages it opens: import, playlist archive, settings, volume balance
 * help and about, plus a share card dialog. Every page is wrapped in ToolPage with a back callback
 * and finished set to the opposite of wide. Navigation and work arrive as callbacks. Only the
 * settings page holds state of its own: a draft of the model config and the last connection test
 * result. Sections that need the music features read LocalMusicFeatures and are left out when it
 * provides null.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.launch

/** A panel that opens a page when tapped. */
@Composable
private fun EntryPanel(title: String, body: String, onClick: () -> Unit) {
    // The whole panel becomes tappable through the modifier handed to ListPanel.
    ListPanel(title, body, Modifier.clickable(onClick = onClick))
}

/** The 工具 tab: entries to the tool pages. */
@Composable
internal fun ProfileScreen(
    wide: Boolean,
    onOpenImport: () -> Unit,
    onOpenPlaylistArchive: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSources: () -> Unit = {},
    onOpenStorage: () -> Unit = {},
    onOpenSmartManager: () -> Unit = {},
    onOpenTasteRadar: () -> Unit = {},
    onOpenTasks: () -> Unit = {},
) {
    // Narrow layouts get 28dp of horizontal padding and wide layouts get 16dp. The column scrolls
    // so every entry stays reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (wide) 16.dp else 28.dp, vertical = 12.dp).testTag("profile-screen"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("工具", style = MaterialTheme.typography.headlineMedium, color = ResonanceColors.textPrimary)
        SectionHeader("音乐库")
        EntryPanel("导入音乐", "把本机的音乐文件加入曲库", onOpenImport)
        EntryPanel("歌单存档", "导出或导入歌单同步包", onOpenPlaylistArchive)
        // This entry and the four after it use callbacks that default to doing nothing, so a
        // caller that omits them gets entries that ignore taps.
        EntryPanel("歌源", "管理在线音乐来源", onOpenSources)
        EntryPanel("下载与空间", "查看和释放下载占用的空间", onOpenStorage)
        EntryPanel("智能整理", "清理标签与重复歌曲", onOpenSmartManager)
        EntryPanel("口味雷达", "你的听歌画像", onOpenTasteRadar)
        EntryPanel("任务列表", "查看音乐任务的进度", onOpenTasks)
        SectionHeader("应用")
        EntryPanel("设置", "外观、模型与 API、目录", onOpenSettings)
        EntryPanel("关于", "版本信息", onOpenAbout)
    }
}

/** Import: starts an import of the library folder, keeping the files or converting them. */
@Composable
internal fun ImportScreen(
    wide: Boolean,
    onOpenProfile: () -> Unit,
    onImport: () -> Unit,
    onImportAndConvert: () -> Unit,
    source: String,
    dryRun: Boolean,
) {
    ToolPage("导入音乐", onOpenProfile, finished = !wide) {
        // A blank source shows 未设置 instead of an empty line.
        ListPanel("音乐库位置", source.ifBlank { "未设置" }, eyebrow = "本地音乐") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Both import buttons are disabled while dryRun is true.
                Button(onClick = onImport, Modifier.tutorialTarget(TutorialTarget.LocalImport), enabled = !dryRun) { Text("导入音乐") }
                OutlinedButton(onClick = onImportAndConvert, enabled = !dryRun) { Text("导入并转换格式") }
            }
        }
        // The video import button appears only when LocalMusicFeatures provides a controller. A
        // tap opens the form by setting showVideoImport, then reports VideoFormOpened to the
        // tutorial if one is present.
        LocalMusicFeatures.current?.let { music ->
            val tutorial = LocalTutorial.current
            OutlinedButton(
                onClick = { music.showVideoImport = true; tutorial?.event(TutorialCompletion.VideoFormOpened) },
                Modifier.tutorialTarget(TutorialTarget.VideoImport),
            ) { Text("从 B 站视频导入音频") }
        }
    }
}

/** Playlist archive: exports or imports a sync package. */
@Composable
internal fun SyncScreen(
    wide: Boolean,
    onOpenProfile: () -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    source: String,
    dryRun: Boolean,
) {
    ToolPage("歌单存档", onOpenProfile, finished = !wide) {
        // A blank source gives a null eyebrow rather than an empty one.
        ListPanel("同步包", "把歌单导出为同步包，或从同步包恢复歌单。", eyebrow = source.ifBlank { null }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                Button(onClick = onExport, Modifier.tutorialTarget(TutorialTarget.ExportArchive), enabled = !dryRun) { Text("导出同步包") }
                OutlinedButton(onClick = onImport, Modifier.tutorialTarget(TutorialTarget.ImportArchive), enabled = !dryRun) { Text("导入同步包") }
            }
        }
    }
}

/** Settings: theme, lyrics and translation, model and API, speech recognition, library and lyrics folders, and the help pages. */
@Composable
internal fun SettingsScreen(
    wide: Boolean,
    onBack: () -> Unit,
    libraryLocation: String,
    onOpenImport: () -> Unit,
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    config: DeepSeekConfig,
    onConfigChange: (DeepSeekConfig) -> Unit,
    onTest: suspend (DeepSeekConfig) -> DeepSeekTestResult,
    appVersion: String?,
    onSearch: (String) -> Unit,
    onOpenTutorial: () -> Unit = {},
    onOpenAudioHelp: () -> Unit = {},
) {
    // The scope is tied to this screen's composition, so a connection test still running when the
    // page leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // draft holds the unsaved model config. Because it is keyed on config, it resets whenever the
    // caller passes a different config.
    var draft by remember(config) { mutableStateOf(config) }
    // testResult is not keyed, so the last result stays shown through later edits until another
    // test finishes.
    var testResult by remember { mutableStateOf<DeepSeekTestResult?>(null) }
    ToolPage(SettingsSection.Overview.title, onBack, finished = !wide) {
        SectionHeader(SettingsSection.Appearance.title)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = themeMode == ThemeMode.Light, onClick = { onThemeChange(ThemeMode.Light) }, label = { Text("浅色") })
            FilterChip(selected = themeMode == ThemeMode.Dark, onClick = { onThemeChange(ThemeMode.Dark) }, label = { Text("深色") })
        }
        LocalMusicFeatures.current?.let { music ->
            // The playback settings the app keeps: volume balance, floating lyrics, the effect preset and the track's gain.
            SectionHeader(SettingsSection.Playback.title)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(music.player.autoLoudness, { music.onToggleBalance() }, volumeBalanceText)
                FilterChip(music.settings.floatingLyrics, music::toggleFloatingLyrics, floatingLyricsLabel, Modifier.tutorialTarget(TutorialTarget.FloatingLyrics))
            }
            AudioEffectSettings(music.player, { music.onAudioPresetSelected(it) }, { music.onPreampChange(it) })
        }
        // The features are read once more here so the later sections can each check them for null.
        val features = LocalMusicFeatures.current
        features?.let { LyricsSettings(it) }
        SectionHeader(SettingsSection.Ai.title)
        features?.let { AiConnectionSettings(it) }
        // These three fields change only draft. Nothing is stored until the save button hands
        // draft to onConfigChange.
        OutlinedTextField(draft.apiKey, { draft = draft.copy(apiKey = it) }, Modifier.fillMaxWidth(), label = apiKeyHint, singleLine = true)
        OutlinedTextField(draft.baseUrl, { draft = draft.copy(baseUrl = it) }, Modifier.fillMaxWidth(), label = httpsApiHint, singleLine = true)
        OutlinedTextField(draft.model, { draft = draft.copy(model = it) }, Modifier.fillMaxWidth(), label = { Text("模型") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onConfigChange(draft) }, content = saveLabel)
            // The test runs on the draft, so edits can be tried before saving. testResult is
            // replaced when onTest returns.
            OutlinedButton(onClick = { scope.launch { testResult = onTest(draft) } }, content = testConnectionLabel)
            // Restoring defaults builds a new DeepSeekConfig that keeps only the API key, so the
            // other fields take the constructor's defaults. The draft still needs saving to take
            // effect.
            TextButton(onClick = { draft = DeepSeekConfig(apiKey = draft.apiKey) }, content = restoreDefaultsLabel)
        }
        // A successful test shows in the positive color and a failed one in the theme's error
        // color.
        testResult?.let { Text(it.message, color = if (it.success) ResonanceColors.positive else MaterialTheme.colorScheme.error) }
        if (features != null) {
            SectionHeader(SettingsSection.Recommendations.title)
            RecommendationPlanSettings(features)
        }
        // The Bilibili account section is shown whether or not music features are present.
        BilibiliAccountSection()
        if (features != null) {
            SectionHeader(SettingsSection.Speech.title)
            SpeechSettings(features)
        }
        SectionHeader(SettingsSection.Folders.title)
        ListPanel("音乐库位置", libraryLocation.ifBlank { "未设置" }) {
            TextButton(onClick = onOpenImport) { Text("导入音乐") }
        }
        features?.let { LyricsFolderPanel(it) }
        SectionHeader("帮助")
        EntryPanel("新手教程", "跟着操作了解各项功能", onOpenTutorial)
        EntryPanel("音量平衡说明", "了解音量平衡如何工作", onOpenAudioHelp)
        // The version line is left out when appVersion is null.
        appVersion?.let { Text("版本 $it", color = ResonanceColors.dim, style = MaterialTheme.typography.labelMedium) }
    }
}

/** Explains the per-track volume balance. */
@Composable
internal fun AudioBalanceHelpScreen(wide: Boolean, onBack: () -> Unit) {
    ToolPage("音量平衡", onBack, finished = !wide, content = faqContent)
}

/** About: the app's name, version and platform. */
@Composable
internal fun AboutScreen(wide: Boolean, onOpenHome: () -> Unit) {
    ToolPage("关于", onOpenHome, finished = !wide) {
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = ResonanceColors.canvasElevated) {
            `ComposableSingletons$ToolsScreensKt`.aboutCardContent()
        }
    }
}

/** Shows a share card (a playlist or the taste persona). */
@Composable
internal fun ShareCardDialog(content: ShareCardContent, onDismiss: () -> Unit) {
    // Dismissing the dialog and tapping the close button both call onDismiss.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeLabel) },
        title = { Text("分享卡片") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (content) {
                    is ShareCardContent.PlaylistCard -> {
                        Text(content.playlist.name, style = MaterialTheme.typography.titleLarge)
                        // The count is the size of the playlist's track list; for example, 12
                        // tracks shows 12 首歌曲.
                        Text("${content.playlist.tracks.size} 首歌曲", color = ResonanceColors.muted)
                    }
                    is ShareCardContent.PersonaCard -> {
                        Text(content.persona.personaTag, style = MaterialTheme.typography.titleLarge)
                        Text("${content.persona.mainTaste} · ${content.persona.subTaste}", color = ResonanceColors.primary)
                        Text(content.persona.comment)
                        // The 常听 line appears only when there is at least one top artist, with the
                        // names joined by 、.
                        if (content.persona.topArtists.isNotEmpty()) Text("常听：" + content.persona.topArtists.joinToString("、"), color = ResonanceColors.muted)
                    }
                }
            }
        },
    )
}
