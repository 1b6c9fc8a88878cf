/*
 * Holds three settings blocks for the music features: speech recognition, lyric language and
 * display, and the lyrics folder. The speech block keeps typed text in local state until its
 * button saves. The lyric block saves on every change. The folder panel loads the stored folder
 * once per controller and leaves the picking to chooseLyricsFolder.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.AppearanceController
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.launch

/** The speech recognition service that generated synced lyrics use, and its monthly limit; saved through [MusicFeatureController.save]. */
@Composable
internal fun SpeechSettings(controller: MusicFeatureController) {
    val settings = controller.settings
    var key by remember(settings.speechApiKey) { mutableStateOf(settings.speechApiKey) }
    var url by remember(settings.speechUrl) { mutableStateOf(settings.speechUrl) }
    // The limit is stored in seconds but edited in whole minutes. Integer division drops any
    // remainder, so 3600 seconds shows as 60 and 90 seconds shows as 1.
    var minutes by remember(settings.monthlySpeechSeconds) { mutableStateOf((settings.monthlySpeechSeconds / 60).toString()) }
    OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth().tutorialTarget(TutorialTarget.SpeechSettings), label = bailianKeyHint, singleLine = true)
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = wsUrlHint, singleLine = true)
    OutlinedTextField(minutes, { minutes = it }, Modifier.fillMaxWidth(), label = monthlyLimitHint, singleLine = true)
    Button({
        // Minutes become seconds by multiplying by 60, so "30" saves 1800. Text that does not
        // parse keeps the saved seconds, and no range is applied to a parsed number.
        val seconds = minutes.trim().toIntOrNull()?.times(60) ?: settings.monthlySpeechSeconds
        // The key and URL are trimmed before they are saved, along with the limit, in one copy.
        controller.save(settings.copy(speechApiKey = key.trim(), speechUrl = url.trim(), monthlySpeechSeconds = seconds))
    }, content = saveVoiceConfigLabel)
}

/** 歌词与翻译: the translation's target language and how lyrics show (original, translation or both). */
@Composable
internal fun LyricsSettings(controller: MusicFeatureController) {
    val settings = controller.settings
    SectionHeader(SettingsSection.Lyrics.title)
    Row(content = languageDisplayLabel)
    OutlinedTextField(
        settings.translationLanguage, { controller.save(settings.copy(translationLanguage = it)) },
        Modifier.fillMaxWidth().tutorialTarget(TutorialTarget.TranslationSettings), label = targetLanguageHint, singleLine = true,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The three display chips come in a fixed order, and the selected one matches the saved
        // lyricDisplay.
        listOf(LyricDisplay.Original to "原文", LyricDisplay.Translation to "译文", LyricDisplay.Bilingual to "双语").forEach { (display, label) ->
            FilterChip(settings.lyricDisplay == display, { controller.save(settings.copy(lyricDisplay = display)) }, { Text(label) })
        }
    }
}

/** The folder searched for local lyric files, picked on the platform and kept in the preferences. */
@Composable
internal fun LyricsFolderPanel(controller: MusicFeatureController) {
    val scope = rememberCoroutineScope()
    // folder and message start empty, so 未设置 shows until the stored folder has loaded.
    val folder = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // The stored folder is loaded again only when the controller changes, not on every
    // recomposition.
    LaunchedEffect(controller) { folder.value = controller.services.loadCustomLyricsFolder() }
    ListPanel("歌词目录", folder.value.ifBlank { "未设置" }) {
        TextButton(onClick = {
            scope.launch {
                // chooseLyricsFolder receives the folder and message states along with a save
                // callback. That callback launches saveCustomLyricsFolder as a separate coroutine
                // in the same scope. A new AppearanceController is built on each tap.
                chooseLyricsFolder(AppearanceController(controller.services), { scope.launch { controller.services.saveCustomLyricsFolder(it) } }, folder, message)
            }
        }) { Text("选择歌词目录") }
        // The message line appears only when the message is not blank.
        if (message.value.isNotBlank()) Text(message.value)
    }
}
