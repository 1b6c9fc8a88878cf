/*
 * Shows one assistant chat message's text, styled by whether the user sent it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.AssistantMusicContent

internal class AssistantMessageContent(
    private val user: Boolean,
    private val music: AssistantMusicContent,
) {
    @Composable
    operator fun invoke() {
        // User messages get plain Text with 14dp side and 10dp vertical padding in
        // onPrimaryContainer colour, while assistant replies go through AssistantReply with
        // vertical padding only.
        if (user) Text(music.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onPrimaryContainer) else AssistantReply(music.text, Modifier.padding(vertical = 10.dp))
    }
}
