/*
 * Renders an assistant action's label as Text inside a RowScope, the receiver a Material button's
 * content lambda uses.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.velvonor.player.model.AssistantAction

internal class ActionButtonLabel(
    private val action: AssistantAction,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(action.label)
    }
}
