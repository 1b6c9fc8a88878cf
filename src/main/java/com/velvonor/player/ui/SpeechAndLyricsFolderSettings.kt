package com.velvonor.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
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
import com.velvonor.player.design.AppearanceController
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.launch

/** The speech recognition service that generated synced lyrics use; saved through [MusicFeatureController.save]. */
@Composable
internal fun SpeechSettings(controller: MusicFeatureController) {
    val settings = controller.settings
    var key by remember(settings.speechApiKey) { mutableStateOf(settings.speechApiKey) }
    var url by remember(settings.speechUrl) { mutableStateOf(settings.speechUrl) }
    OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth().tutorialTarget(TutorialTarget.SpeechSettings), label = { Text("语音识别 API Key") }, singleLine = true)
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("语音识别地址（wss）") }, singleLine = true)
    Button({ controller.save(settings.copy(speechApiKey = key.trim(), speechUrl = url.trim())) }, content = saveLabel)
}

/** The folder searched for local lyric files, picked on the platform and kept in the preferences. */
@Composable
internal fun LyricsFolderPanel(controller: MusicFeatureController) {
    val scope = rememberCoroutineScope()
    val folder = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    LaunchedEffect(controller) { folder.value = controller.services.loadCustomLyricsFolder() }
    ListPanel("歌词目录", folder.value.ifBlank { "未设置" }) {
        TextButton(onClick = {
            scope.launch {
                chooseLyricsFolder(AppearanceController(controller.services), { scope.launch { controller.services.saveCustomLyricsFolder(it) } }, folder, message)
            }
        }) { Text("选择歌词目录") }
        if (message.value.isNotBlank()) Text(message.value)
    }
}
