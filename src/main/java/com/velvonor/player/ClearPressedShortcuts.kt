/*
 * Forgets every held shortcut key by emptying the given mutable set in place.
 */
package com.velvonor.player

import androidx.compose.ui.input.key.Key

suspend fun clearPressedShortcuts(pressedShortcuts: MutableSet<Key>) {
    pressedShortcuts.clear()
}
