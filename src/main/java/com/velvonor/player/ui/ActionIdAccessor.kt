/*
 * Reads an assistant action's id with index syntax, as ActionIdAccessor[action].
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantAction

private object ActionIdAccessor {
    operator fun get(action: AssistantAction): String {
        return action.id
    }
}
