/*
 * Exposes ApplicationTasks.join as a suspending no-argument function, suspending until join
 * returns.
 */
package com.velvonor.player

import com.velvonor.player.application.ApplicationTasks

internal class JoinTasks(
    private val tasks: ApplicationTasks
) : suspend () -> Unit {
    override suspend fun invoke() {
        tasks.join()
    }
}
