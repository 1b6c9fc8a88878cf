/*
 * Shows the music assistant's chat and drives it through the feature controller. The assistant's
 * state flow is collected once; its value drives this screen's header, progress and input, and its
 * holder goes to the message and action item builders. Every assistant operation runs through
 * controller.launch, and the send, new-chat, switch-session and delete-session controls are
 * disabled while the assistant's task runs. Wide layouts get text buttons in the header, while
 * narrow ones fold history, tasks and settings into a menu. The history dialog and the deletion
 * prompt sit outside the main column.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AiImage
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.tutorial.TutorialTarget

/**
 * The music assistant's chat: the current session's messages with the tracks they name, the
 * assistant's offered actions, a pending audio deletion, session history, and the input with
 * optional playlist screenshots. Renders nothing without a feature controller and its assistant.
 */
@Composable
fun AssistantScreen(wide: Boolean, onBack: () -> Unit) {
    // Returning before ResonanceBackHandler means no back handler is registered when there is no
    // controller or assistant.
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    val tutorial = LocalTutorial.current
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // Both the State holder and its value are kept: the value drives this screen, and the holder
    // is passed to the item builders.
    val stateHolder = assistant.state.collectAsState()
    val state by stateHolder
    // A MutableState rather than a delegated var, so the holder itself can be passed to
    // ChooseAssistantImages.
    val images = remember { mutableStateOf<List<AiImage>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    var showHistory by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    val running = state.task.running
    // The connection of the saved assistant provider. It is null when none is stored, which shows
    // the setup banner below.
    val connection = controller.settings.connections.firstOrNull { it.provider == controller.settings.assistantProvider }
    // Rebuilt only when the library list changes, and gives the message items a lookup by track
    // id.
    val byId = remember(controller.library) { controller.library.associateBy { it.id } }
    // System turns are not shown; the index into the full list is kept with each message.
    val messages = state.messages.withIndex().filter { it.value.role != "system" }
    // The web research steps the assistant journals while answering ("assistant_web").
    val researchSteps = state.tasks.filter { it.kind == "assistant_web" }
    // Both builders are recreated on each recomposition from the current lists, then invoked once
    // per row inside the lazy lists below.
    val messageItem = AssistantMessageItem(messages, byId, researchSteps, controller, connection?.model.orEmpty(), stateHolder)
    val actionItem = AssistantActionItem(state.actions, controller, assistant, stateHolder)

    Column(Modifier.fillMaxSize().padding(if (wide) 28.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text("音乐助手", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            TextButton({ controller.launch { createSessionHeaderAction(assistant) } }, enabled = !running, content = newChatRowLabel)
            if (wide) {
                TextButton({ showHistory = true }, content = historyLabel)
                TextButton({ controller.onNavigate(LibraryDestination.Tasks) }, content = tasksLabel)
                TextButton({ controller.onNavigate(LibraryDestination.Settings) }, content = settingsLabel)
            } else {
                Box {
                    IconButton({ showMenu = true }, content = assistantOptionsIcon)
                    DropdownMenu(showMenu, { showMenu = false }) {
                        DropdownMenuItem(chatHistoryLabel, { showMenu = false; showHistory = true })
                        DropdownMenuItem(musicTasksLabel, { showMenu = false; controller.onNavigate(LibraryDestination.Tasks) })
                        DropdownMenuItem(assistantSettingsLabel, { showMenu = false; controller.onNavigate(LibraryDestination.Settings) })
                    }
                }
            }
        }
        // Also true when a connection exists but is not configured.
        if (connection?.configured != true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("尚未配置助手使用的 AI 服务。", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton({ controller.onNavigate(LibraryDestination.Settings) }, content = goToSettingsLabel)
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The prompt shows only when the visible list is empty, so a session that holds
            // nothing but system turns counts as empty.
            if (messages.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) { chatPromptText() } }
            // Keys are indices into the full message list, so they stay unique and stable when
            // system turns are skipped.
            items(messages.size, key = { messages[it].index }) { index -> messageItem(this, index) }
        }
        if (state.actions.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.actions.size, key = { state.actions[it].id }) { index -> actionItem(this, index) }
        }
        // The progress bar and its cancel button appear only while the task runs.
        if (running) MusicTaskProgress(state.task.progress, cancelAssistantAction(assistant))
        if (controller.message.isNotBlank()) Text(controller.message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        if (images.value.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已选 ${images.value.size} 张图片", Modifier.weight(1f), color = ResonanceColors.muted, style = MaterialTheme.typography.labelMedium)
            // Clears the picked images without sending them.
            TextButton({ images.value = emptyList() }, content = removeImageLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ controller.launch { ChooseAssistantImages(controller, images)() } }, Modifier.tutorialTarget(TutorialTarget.Screenshot), enabled = !running, content = playlistScreenshotIcon)
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f).heightIn(min = 48.dp), placeholder = chatPromptText, maxLines = 5, enabled = !running)
            // The text and images are taken before the field clears, so the send uses what was shown.
            IconButton(
                {
                    // Leading and trailing spaces are not sent, and a draft of only spaces with no
                    // images leaves the button disabled.
                    val send = SendAssistantChat(assistant, draft.trim(), images.value, controller, tutorial)
                    draft = ""
                    images.value = emptyList()
                    controller.launch { send() }
                },
                Modifier.tutorialTarget(TutorialTarget.AssistantSend),
                enabled = !running && (draft.isNotBlank() || images.value.isNotEmpty()),
            ) { Icon(Icons.AutoMirrored.Rounded.Send, "发送") }
        }
    }
    // Composed after the column on every pass, with only the controller.
    AssistantDeletionPrompt(controller)
    if (showHistory) FrostedAlertDialog(
        onDismissRequest = { showHistory = false },
        confirmButton = { TextButton({ showHistory = false }, content = closeLabel) },
        dismissButton = { TextButton({ showHistory = false; controller.launch { createSessionHeaderAction(assistant) } }, enabled = !running, content = newChatButtonLabel) },
        title = chatHistoryLabel,
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Sessions are ordered by AssistantSessionRecencyComparator and keyed by id, and
                // the current session is drawn in the primary colour. Tapping a row closes the
                // dialog before the switch is launched.
                items(state.sessions.sortedWith(AssistantSessionRecencyComparator()), key = { it.id }) { session ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !running) { showHistory = false; controller.launch { switchSessionAction(assistant, session) } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            session.title,
                            Modifier.weight(1f).padding(vertical = 12.dp),
                            color = if (session.id == state.currentSessionId) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Deleting leaves the dialog open, so several sessions can be removed one
                        // after another.
                        IconButton({ controller.launch { deleteSessionAction(assistant, session) } }, enabled = !running, content = deleteSessionIcon)
                    }
                }
            }
        },
    )
}
