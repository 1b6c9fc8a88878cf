/*
 * Sends Back to both the local dispatcher and the system BackHandler, but only while the handler
 * is enabled and LocalBackHandlerActive allows it.
 */
package com.velvonor.player.platform

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun ResonanceBackHandler(enabled: Boolean, onBack: () -> Unit) {
    val active = enabled && LocalBackHandlerActive.current
    val dispatcher = LocalUiBackDispatcher.current
    val registrationId = remember { Any() }
    val latestOnBack = rememberUpdatedState(onBack)
    // The stable registrationId keeps one dispatcher entry per composition. The entry calls the
    // latest onBack, so a new lambda needs no re-registration.
    DisposableEffect(active, dispatcher) {
        if (active && dispatcher != null) {
            dispatcher.register(registrationId) { latestOnBack.value() }
        }
        onDispose { dispatcher?.unregister(registrationId) }
    }
    BackHandler(enabled = active, onBack = onBack)
}
