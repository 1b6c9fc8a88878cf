/*
 * Coordinates application shutdown. Components register named stop, completion and drain
 * callbacks, and close() runs them once on a background scope before releasing the platform.
 * Registration fails once closing has begun. Each map is keyed by name, so registering a name
 * again replaces the earlier callback in its original position. Callers watch stopping to react to
 * shutdown and shutdownFailures for exceptions collected along the way.
 */
package com.velvonor.player.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ApplicationLifetime(
    private val releasePlatform: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and this scope is
     * cancelled when shutdown finishes.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A non-null job means closing has begun, and compareAndSet on this value decides which
     * close() call wins.
     */
    private val closing = MutableStateFlow<Job?>(null)
    private val stoppingState = MutableStateFlow(false)
    private val completions = linkedMapOf<String, suspend () -> Unit>()
    private val drains = linkedMapOf<String, suspend () -> Unit>()
    private val stops = linkedMapOf<String, () -> Unit>()
    internal val failures = MutableStateFlow<List<Throwable>>(emptyList())

    val isClosing: Boolean get() = closing.value != null
    val stopping: StateFlow<Boolean> get() = stoppingState
    val shutdownFailures: StateFlow<List<Throwable>> get() = failures

    fun register(name: String, drain: suspend () -> Unit) {
        check(!isClosing) { "Application is closing" }
        drains[name] = drain
    }

    fun registerStop(name: String, stop: () -> Unit) {
        check(!isClosing) { "Application is closing" }
        stops[name] = stop
    }

    fun registerCompletion(name: String, completion: suspend () -> Unit) {
        check(!isClosing) { "Application is closing" }
        completions[name] = completion
    }

    /**
     * The callbacks are snapshotted here, so a running shutdown works from these copies and not
     * from the maps.
     */
    fun close(): Job {
        closing.value?.let { return it }
        val producers = stops.values.toList()
        val settled = completions.values.toList()
        val accepted = drains.values.toList()
        // Shutdown order: stops, then completions, then drains, then the platform release.
        // Each step's failure is recorded and does not abort the remaining steps.
        val shutdown = scope.launch(start = CoroutineStart.LAZY) {
            try {
                producers.forEach { stop ->
                    try { stop() } catch (e: Exception) { failures.value += e }
                }
                settled.forEach { completion ->
                    try { completion() } catch (e: Exception) { failures.value += e }
                }
                accepted.forEach { drain ->
                    try { drain() } catch (e: Exception) { failures.value += e }
                }
                try { releasePlatform() } catch (e: Exception) { failures.value += e }
            } finally {
                // The finally block cancels the scope even if a step throws something other than
                // Exception, which the per-step catches let through.
                scope.cancel()
            }
        }
        // If two callers race, each builds a lazy job, but only the winner starts its job. The
        // loser cancels its never-started job and returns the winner's.
        if (closing.compareAndSet(null, shutdown)) {
            stoppingState.value = true
            shutdown.start()
            return shutdown
        }
        shutdown.cancel()
        return checkNotNull(closing.value)
    }
}
