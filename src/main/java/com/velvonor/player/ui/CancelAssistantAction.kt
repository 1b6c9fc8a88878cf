/*
 * Builds a no-argument callback that cancels the assistant, bound to this instance.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

fun cancelAssistantAction(assistant: MusicAssistantServices): () -> Unit {
    return assistant::cancel
}
