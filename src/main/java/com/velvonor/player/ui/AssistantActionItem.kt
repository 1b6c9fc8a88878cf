/*
 * Renders one assistant action from an untyped item list as a tonal button. Its click handler is
 * cached per controller, action and services, and the button stays disabled while the shared
 * assistant state reports a running task.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.platform.MusicAssistantServices

internal class AssistantActionItem(
    private val items: List<*>,
    private val controller: MusicFeatureController,
    private val services: MusicAssistantServices,
    private val state: State<MusicAssistantState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not an AssistantAction.
        val action = items[index] as AssistantAction
        val navigate = remember(controller, action, services) {
            LaunchAssistantAction(controller, action, services)
        }
        // Actions are disabled while an assistant task is running.
        FilledTonalButton(onClick = navigate, enabled = !state.value.task.running) { with(ActionButtonLabel(action)) { invoke() } }
    }
}
