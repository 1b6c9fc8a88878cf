/*
 * Copies the sleep timer's option and remaining seconds into the player state each time it is
 * invoked, leaving all other PlayerState fields unchanged.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.SleepTimerState

import kotlinx.coroutines.CoroutineScope

internal class SleepTimerSync(
    private val player: MutableState<PlayerState>,
    private val sleepTimer: State<SleepTimerState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Assigning a new copy instead of mutating in place is what lets Compose readers of player
        // see the update.
        player.value = player.value.copy(
            sleepTimerOption = sleepTimer.value.option,
            sleepTimerRemainingSeconds = sleepTimer.value.remainingSeconds
        )
    }
}
