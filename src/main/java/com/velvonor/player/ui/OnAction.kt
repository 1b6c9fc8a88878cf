package com.velvonor.player.ui

import com.velvonor.player.model.AssistantAction

/**
 * Holds no state; run returns at once for every action.
 */
internal class OnAction {
    // Default no-op handler; the action is ignored.
    suspend fun run(action: AssistantAction) = Unit
}
