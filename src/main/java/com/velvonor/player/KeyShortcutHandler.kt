/*
 * Key-event callback that returns true when it consumes a shortcut. Ctrl+Right and Ctrl+Left step
 * the playback queue by one, Escape triggers back navigation, and an unmodified Space toggles play
 * and pause while a track is loaded. The caller-supplied pressedShortcuts set keeps a held Space
 * from toggling repeatedly. This handler only adds to that set and never removes from it, so Space
 * toggles again only after something else takes the key out.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.KeyboardBackNavigation
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.ui.MusicFeatureController

internal class KeyShortcutHandler(
    private val services: PlatformServices,
    private val features: MusicFeatureController,
    private val pressedShortcuts: MutableSet<Key>,
    private val playback: PlaybackStateStore,
    private val queueSession: PlaybackSession,
    private val playerState: MutableState<PlayerState>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled. On platforms without keyboard shortcut support, every
        // event returns false and passes on.
        if (!services.supportsKeyboardShortcuts || event.type != KeyEventType.KeyDown) return false
        return when {
            // The Ctrl checks run first and ignore the other modifiers, so Ctrl+Shift+Right still
            // moves the queue by +1.
            event.isCtrlPressed && event.key == Key.DirectionRight -> {
                moveInQueue(queueSession, 1)
                true
            }

            event.isCtrlPressed && event.key == Key.DirectionLeft -> {
                moveInQueue(queueSession, -1)
                true
            }

            // instantNavigation stays set even when handle() declines. The event is consumed only
            // if handle() returns true.
            event.key == Key.Escape -> {
                features.instantNavigation = true
                KeyboardBackNavigation.handle()
            }

            // Space with any modifier, or with no current track, falls through to else and is not
            // consumed.
            event.key == Key.Spacebar &&
                    !event.isCtrlPressed &&
                    !event.isAltPressed &&
                    !event.isMetaPressed &&
                    !event.isShiftPressed &&
                    playerState.value.currentTrack != null -> {
                // Toggle playback only once per press; the key stays in the set while held.
                if (pressedShortcuts.add(event.key)) playback.requestPlaying(!playerState.value.isPlaying)
                // Repeated Space key-downs are still consumed while the key is held, even though
                // they do not toggle playback again.
                true
            }

            else -> false
        }
    }
}
