/*
 * Edits one provider's connection at a time. The chips pick a provider, the fields edit a draft of
 * its saved connection, and the two save buttons store that draft and make the provider the one
 * used for music management or for reading screenshots. The draft stays a local copy until one of
 * those buttons runs, and the connection test uses the unsaved draft. The screenshot-recognition
 * chips save as soon as they are clicked, apart from the draft.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.ScreenshotRecognition
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The assistant's AI services: a provider's HTTPS endpoint, model and key, which provider manages
 * music and which reads screenshots, and how screenshots are read; saved through
 * [MusicFeatureController.save].
 */
@Composable
internal fun AiConnectionSettings(controller: MusicFeatureController) {
    val settings = controller.settings
    // Starts at the saved assistant provider but is not keyed, so a later change to that setting
    // does not move the selected chip.
    var provider by remember { mutableStateOf(settings.assistantProvider) }
    // Keyed on the provider and the saved connections. Picking another chip, or any save, replaces
    // unsaved edits with the stored connection, or with a fresh one when none is stored.
    var draft by remember(provider, settings.connections) {
        mutableStateOf(settings.connections.firstOrNull { it.provider == provider } ?: AiConnection(provider))
    }
    var result by remember { mutableStateOf("") }
    // Drops every stored connection of this provider and appends the draft, then changes only the
    // role that the pressed button names.
    fun use(forAssistant: Boolean) = controller.save(
        settings.copy(
            connections = settings.connections.filterNot { it.provider == provider } + draft,
            assistantProvider = if (forAssistant) provider else settings.assistantProvider,
            visionProvider = if (forAssistant) settings.visionProvider else provider,
        ),
    )
    FlowRow(Modifier.tutorialTarget(TutorialTarget.AiConfig), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AiProvider.entries.forEach { FilterChip(provider == it, { provider = it }, label = { Text(it.label) }) }
    }
    OutlinedTextField(draft.apiKey, { draft = draft.copy(apiKey = it) }, Modifier.fillMaxWidth(), label = apiKeyHint, singleLine = true)
    OutlinedTextField(draft.baseUrl, { draft = draft.copy(baseUrl = it) }, Modifier.fillMaxWidth(), label = httpsApiHint, singleLine = true)
    OutlinedTextField(draft.model, { draft = draft.copy(model = it) }, Modifier.fillMaxWidth(), label = { Text("模型") }, singleLine = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ use(true) }, content = musicManagementHint)
        OutlinedButton({ use(false) }, content = screenshotRecognitionHint)
        // Tests the draft as typed. With no assistant the result is empty, so the result line
        // below stays hidden.
        OutlinedButton(
            { controller.launch { result = controller.assistant?.testConnection(draft).orEmpty() } },
            Modifier.tutorialTarget(TutorialTarget.AiTest),
            content = testConnectionLabel,
        )
    }
    // Shows the saved roles, which may differ from the chip currently selected.
    Text("音乐管理：${settings.assistantProvider.label} · 截图识别：${settings.visionProvider.label}", color = ResonanceColors.muted)
    if (result.isNotBlank()) Text(result)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenshotRecognition.entries.forEach {
            FilterChip(settings.screenshotRecognition == it, { controller.save(settings.copy(screenshotRecognition = it)) }, label = { Text("截图 · ${it.label}") })
        }
    }
}
