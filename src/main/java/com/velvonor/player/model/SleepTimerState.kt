/*
 * Current sleep timer choice and countdown, defaulting to off with no remaining time.
 */
package com.velvonor.player.model

data class SleepTimerState(
    val option: SleepTimerOption = SleepTimerOption.Off,
    val remainingSeconds: Int? = null,
)
