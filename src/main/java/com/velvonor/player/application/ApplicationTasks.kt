/*
 * Runs application coroutines under one supervised scope that publishes uncaught failures, and
 * ties launched work to a composable's lifetime, relaunching it when its keys change.
 */
package com.velvonor.player.application

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ApplicationTasks(
    context: CoroutineContext
) {
    /**
     * Child of any parent Job in the context, so cancelling that parent cancels these tasks, while
     * one failed child leaves its siblings running.
     */
    private val job = SupervisorJob(context[Job])
    /**
     * Holds only the most recent uncaught failure; each later one overwrites it.
     */
    val failures = MutableStateFlow<Throwable?>(null)
    val scope = CoroutineScope(
        context + job + CoroutineExceptionHandler { _, throwable ->
            failures.value = throwable
        }
    )

    fun close() {
        job.cancel()
    }

    suspend fun join() = job.join()
}

@Composable
internal fun ApplicationEffect(
    scope: CoroutineScope,
    vararg keys: Any?,
    block: suspend CoroutineScope.() -> Unit
) {
    DisposableEffect(scope, *keys) {
        val job = scope.launch(block = block)
        // Leaving composition or changing a key cancels the running block.
        onDispose { job.cancel() }
    }
}
