/*
 * Handles Compose key events as a function object that returns whether the event was consumed.
 * Every key-up removes its key from the pressed set. On platforms with shortcut support, a Ctrl+F
 * key-down switches to Discover with instant navigation and bumps the search focus request
 * counter.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal class ShortcutKeyHandler(
    private val pressedShortcuts: MutableSet<Key>,
    private val services: PlatformServices,
    private val features: MusicFeatureController,
    private val destination: MutableState<LibraryDestination>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        // This removal runs before the shortcut check and never marks the event handled, so
        // key-ups return false.
        if (event.type == KeyEventType.KeyUp) {
            pressedShortcuts.remove(event.key)
        }
        // Ctrl+F jumps to Discover and asks the search field for focus
        if (
            services.supportsKeyboardShortcuts &&
            event.type == KeyEventType.KeyDown &&
            event.isCtrlPressed &&
            event.key == Key.F
        ) {
            handled = true
            features.instantNavigation = true
            destination.value = LibraryDestination.Discover
            // Incrementing yields a new value on each press, even when Discover is already
            // showing.
            features.searchFocusRequest++
        }
        return handled
    }
}
