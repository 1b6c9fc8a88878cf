/*
 * Runs a sleep timer that calls onExpire after a chosen number of minutes, or when a track ends
 * under the end-of-track option. set cancels any earlier polling job, stores a deadline in
 * monotonic milliseconds, publishes the starting state and launches a coroutine that calls tick
 * every 250 ms. tick rounds the time left up to whole seconds, publishes it, and clears everything
 * once it reaches zero.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackSleepTimer(
    private val scope: CoroutineScope,
    private val onExpire: () -> Unit,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val mutableState: MutableStateFlow<SleepTimerState> = MutableStateFlow(SleepTimerState())
) {
    val state: StateFlow<SleepTimerState> = mutableState

    private var deadline: Long? = null
    private var ticking: Job? = null

    @Synchronized
    fun set(option: SleepTimerOption) {
        ticking?.cancel()
        // Options whose minutes is null leave no deadline, so no polling job starts; 15 minutes at
        // nowMs 1,000 gives a deadline of 901,000.
        deadline = option.minutes?.let { nowMs() + it * 60_000L }
        mutableState.value = SleepTimerState(option, option.minutes?.times(60))
        if (deadline != null) {
            ticking = scope.launch {
                // Poll the deadline until it expires or the job is cancelled.
                while (isActive) {
                    delay(250)
                    if (tick()) break
                }
            }
        }
    }

    @Synchronized
    fun tick(): Boolean {
        val activeDeadline = deadline ?: return false
        // Adding 999 rounds up, so 1,500 ms left shows 2 seconds and only 0 ms or less reaches
        // zero.
        val seconds = ((activeDeadline - nowMs() + 999) / 1000).coerceAtLeast(0).toInt()
        if (seconds <= 0) {
            deadline = null
            mutableState.value = SleepTimerState()
            onExpire()
            return true
        }
        mutableState.value = state.value.copy(remainingSeconds = seconds)
        return false
    }

    @Synchronized
    fun trackEnded(): Boolean {
        // set(Off) cancels polling and resets state before onExpire runs.
        if (state.value.option != SleepTimerOption.EndOfTrack) return false
        set(SleepTimerOption.Off)
        onExpire()
        return true
    }

    fun close() = set(SleepTimerOption.Off)
}
