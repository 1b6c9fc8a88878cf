/*
 * Wraps an ApplicationTasks as a plain no-argument function; invoking it or calling closeTasks
 * closes the tasks.
 */
package com.velvonor.player

import com.velvonor.player.application.ApplicationTasks

internal class ApplicationTasksClose(
    private val receiver: ApplicationTasks
) : () -> Unit {
    override fun invoke() {
        closeTasks()
    }

    fun closeTasks() {
        receiver.close()
    }
}
