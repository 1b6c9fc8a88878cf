/*
 * Exposes an optional UiBackDispatcher to composables; it defaults to null.
 */
package com.velvonor.player.platform

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalUiBackDispatcher = staticCompositionLocalOf<UiBackDispatcher?> { null }
