/*
 * Exposes the queue's closeAndJoin as a suspending no-argument function value.
 */
package com.velvonor.player

import com.velvonor.player.data.PersistenceQueue

internal class CloseAndJoinQueue(
    private val persistence: PersistenceQueue
) : suspend () -> Unit {
    override suspend fun invoke() {
        persistence.closeAndJoin()
    }
}
