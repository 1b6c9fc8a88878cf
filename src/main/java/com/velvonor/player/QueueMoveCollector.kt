/*
 * Flow collector that calls moveInQueue on its PlaybackSession with arguments 1 and true for every
 * emitted Unit.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

import kotlinx.coroutines.flow.FlowCollector

internal class QueueMoveCollector(
    private val queueSession: PlaybackSession
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        moveInQueue(queueSession, 1, true)
    }
}
