/*
 * Serializes listening-stat writes through one unbounded channel drained by a single IO coroutine,
 * so store calls run one at a time and off the caller's thread. Callers enqueue records or
 * flushes. After each write the consumer republishes every stat, plus the current error, into a
 * StateFlow that allStats reads. The companion map keeps one repository per normalized directory,
 * and release flushes queued writes before closing the channel and cancelling the scope.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.model.TrackListeningStats
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Queues listening-stat writes and keeps blocking persistence off the UI/player threads. */
class ListeningStatsRepository private constructor(directory: Path) {
    /**
     * A Flush may carry a deferred, so a suspending caller can wait until every write queued
     * before it has been handled.
     */
    private sealed interface Write {
        data class Record(
            val id: String,
            val seconds: Int,
            val completed: Boolean,
        ) : Write

        data class Flush(
            val finished: CompletableDeferred<Unit>? = null,
        ) : Write
    }

    val errors = MutableStateFlow<String?>(null)
    private val snapshotState = MutableStateFlow(ListeningStatsSnapshot())
    /**
     * Lazy, so construction does no store work. The consumer's first publishSnapshot builds it on
     * the IO dispatcher unless something touches it earlier.
     */
    internal val store: ListeningStatsStore by lazy { ListeningStatsStore(directory, 10_000L) }
    /**
     * Unbounded, so trySend fails only after release closes the channel. record and flushSoon then
     * throw through check.
     */
    private val writes = Channel<Write>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val snapshots: StateFlow<ListeningStatsSnapshot>
        get() = snapshotState

    init {
        scope.launch {
            publishSnapshot()
            // The loop ends when release closes the channel.
            for (write in writes) {
                try {
                    when (write) {
                        is Write.Record -> store.recordPlayback(write.id, write.seconds, write.completed)
                        is Write.Flush -> store.flush()
                    }
                    // The error is cleared only when the store reports nothing pending, so a
                    // failure's message stays until a later write drains the backlog.
                    if (!store.hasPendingWrites) {
                        errors.value = null
                    }
                    publishSnapshot()
                    (write as? Write.Flush)?.finished?.complete(Unit)
                } catch (cause: CancellationException) {
                    // Rethrown so that cancellation from release stops the loop instead of being
                    // reported as a save error.
                    throw cause
                } catch (cause: Exception) {
                    // Sets a fixed message; a waiting flush caller receives the actual cause.
                    errors.value = "\u542c\u6b4c\u8bb0\u5f55\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\uff1b\u539f\u6709\u8bb0\u5f55\u5df2\u4fdd\u7559"
                    (write as? Write.Flush)?.finished?.completeExceptionally(cause)
                } finally {
                    // Publishes even when the write threw, so the snapshot carries the new error.
                    // On success this is a second publish.
                    publishSnapshot()
                }
            }
        }
    }

    private fun publishSnapshot() {
        try {
            // The second argument is true, and the error is copied from errors at publish time.
            snapshotState.value = ListeningStatsSnapshot(store.getAllStats(), true, errors.value)
        } catch (cause: Exception) {
            errors.value = "\u542c\u6b4c\u8bb0\u5f55\u6682\u4e0d\u53ef\u7528\uff0c\u539f\u6709\u8bb0\u5f55\u5df2\u4fdd\u7559"
            // Keeps the previously published stats and replaces only the error.
            snapshotState.value = snapshots.value.copy(error = errors.value)
        }
    }

    /** Latest published stats; throws while the snapshot carries an error. */
    val allStats: AllListeningStats
        get() {
            val error = snapshots.value.error
            // check throws IllegalStateException with the error text.
            check(error == null) { error.toString() }
            return snapshots.value.stats
        }

    fun getTrackStats(id: String): TrackListeningStats? = allStats.tracks[id]

    fun record(id: String, seconds: Int, completed: Boolean) {
        check(writes.trySend(Write.Record(id, seconds, completed)).isSuccess)
    }

    fun flushSoon() {
        check(writes.trySend(Write.Flush()).isSuccess)
    }

    suspend fun flush() {
        val finished = CompletableDeferred<Unit>()
        // send on an unbounded channel does not wait for space, but it throws once the channel is
        // closed.
        writes.send(Write.Flush(finished))
        finished.await()
    }

    /**
     * Uses a monotonic millisecond clock by default: 5_000_000_000 ns gives 5000 ms.
     */
    fun recorder(nowMs: () -> Long = { System.nanoTime() / 1_000_000 }): ListeningStatsRecorder =
        ListeningStatsRecorder(this, nowMs)

    companion object {
        private val stores = ConcurrentHashMap<Path, ListeningStatsRepository>()

        fun get(directory: Path): ListeningStatsRepository {
            val canonical = directory.toAbsolutePath().normalize()
            // Normalizing first makes "a/../b" and "b" resolve to the same instance.
            return stores.computeIfAbsent(canonical, ::ListeningStatsRepository)
        }

        /** Forgets the repository for a directory after flushing any accepted writes. */
        internal suspend fun release(directory: Path) {
            val canonical = directory.toAbsolutePath().normalize()
            // Removed before flushing, so a concurrent get builds a fresh repository instead of
            // returning the one being shut down.
            val repository = stores.remove(canonical) ?: return
            try {
                repository.flush()
            } finally {
                repository.writes.close()
                repository.scope.cancel()
            }
        }
    }
}
