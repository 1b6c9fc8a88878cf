package com.velvonor.player.data

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Serializes writes on a scope that does not share the caller's job. When the
 * injected scope's job completes, the queue closes itself; writes already sent
 * still drain.
 *
 * - [submit]`{ write }` waits in FIFO order behind submitted writes.
 * - [run]`{ write }` uses the same order and suspends until this write completes.
 * - [submitLatest]`("component-id") { write }` coalesces unwritten work for the
 *   same key; a newer write replaces the pending action.
 */
class PersistenceQueue(
    scope: CoroutineScope,
    private val onError: (Throwable) -> Unit
) {
    private val writes = Channel<Write>(Channel.UNLIMITED)
    private val pending = LinkedHashMap<String, Write>()
    /**
     * Without the parent Job, cancelling the caller's scope does not cancel the worker mid-write.
     */
    private val writerScope = CoroutineScope(scope.coroutineContext.minusKey(Job))

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion { close() }
    }

    private val worker: Job = writerScope.launch {
        try {
            for (write in writes) {
                val key = write.key
                // Only clear the entry if it still maps to this write; after submit clears it, a
                // newer write may own the key.
                if (key != null && pending[key] === write) pending.remove(key)
                try {
                    write.action()
                } catch (error: CancellationException) {
                    // A write's own cancellation counts as a finished write; only cancellation of
                    // the worker stops the loop.
                    ensureActive()
                } catch (error: Exception) {
                    onError(error)
                }
            }
        } finally {
            // Also runs after a normal close, ending the writer scope.
            writerScope.cancel()
        }
    }

    fun submit(write: suspend () -> Unit) {
        // Later keyed writes must not be coalesced into ones queued before this write.
        pending.clear()
        check(writes.trySend(Write(null, write)).isSuccess)
    }

    suspend fun run(write: suspend () -> Unit) {
        val completion = CompletableDeferred<Unit>()
        submit {
            try {
                write()
                completion.complete(Unit)
            } catch (error: Exception) {
                completion.completeExceptionally(error)
                // Rethrown so onError also receives it.
                throw error
            }
        }
        completion.await()
    }

    fun submitLatest(key: String, write: suspend () -> Unit) {
        pending[key]?.let {
            // The pending write keeps its place in the queue and runs the newest action.
            it.action = write
            return
        }
        val queued = Write(key, write)
        check(writes.trySend(queued).isSuccess)
        pending[key] = queued
    }

    /**
     * Stops accepting writes; anything already sent still drains.
     */
    fun close() {
        writes.close()
    }

    /**
     * Same as [close], then suspends until the queued writes have drained.
     */
    suspend fun closeAndJoin() {
        close()
        worker.join()
    }

    private class Write(
        val key: String?,
        var action: suspend () -> Unit
    )
}
