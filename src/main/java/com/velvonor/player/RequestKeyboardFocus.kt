/*
 * Requests keyboard focus only on platforms that report keyboard shortcut support.
 */
package com.velvonor.player

import androidx.compose.ui.focus.FocusRequester

import com.velvonor.player.platform.PlatformServices

suspend fun requestKeyboardFocus(
    services: PlatformServices,
    keyboardFocus: FocusRequester
) {
    if (services.supportsKeyboardShortcuts) {
        keyboardFocus.requestFocus()
    }
}
