/*
 * Keeps decoded artwork bitmaps in memory, keyed by path, and lets concurrent loads of one path
 * share a single decode through a pending deferred. The map's insertion order serves as a
 * least-recently-used list, trimmed to 40 entries and 8,000,000 pixels. A semaphore allows three
 * decodes at a time. A revision counter, bumped by invalidate and clear, keeps a decode that began
 * before an invalidation out of the cache.
 */
package com.velvonor.player.platform

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

object ArtworkMemoryCache {
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision
    private val mutex = Mutex()
    private val permits = Semaphore(3)
    private val images = LinkedHashMap<String, ImageBitmap>()
    private val pending: MutableMap<String, CompletableDeferred<ImageBitmap?>> = LinkedHashMap()

    suspend fun load(path: String): ImageBitmap? {
        var isOwner = false
        var generation = 0L
        val deferred = mutex.withLock {
            // Read under the lock so the owner can later detect any invalidate or clear that ran
            // during its decode.
            generation = mutableRevision.value
            // Re-insert a hit so the map keeps least recently used entries first.
            images.remove(path)?.let {
                images[path] = it
                return it
            }
            pending[path] ?: CompletableDeferred<ImageBitmap?>().also {
                pending[path] = it
                isOwner = true
            }
        }
        // Waiters suspend until the owner completes the deferred, possibly with null, and take no
        // permit.
        if (!isOwner) {
            return deferred.await()
        }

        var decoded: ImageBitmap? = null
        try {
            permits.withPermit {
                decoded = decodeArtwork(path)
            }
            return decoded
        } finally {
            // NonCancellable makes sure the cleanup still takes the lock and completes the
            // deferred when the owner is cancelled, so waiters are not left suspended.
            withContext(NonCancellable) {
                mutex.withLock {
                    // Skip caching if the cache was invalidated while decoding.
                    if (generation == mutableRevision.value) {
                        decoded?.let { images[path] = it }
                    }
                    // Evict oldest entries until both the count and pixel budget fit.
                    while (
                        images.size > 40 ||
                        images.values.sumOf { it.width.toLong() * it.height } > 8_000_000L
                    ) {
                        // Three 2000x2000 bitmaps total 12,000,000 pixels, so the oldest is
                        // removed, leaving 8,000,000, which fits.
                        images.remove(images.keys.first())
                    }
                    // After an invalidation a later load may have registered its own deferred; the
                    // identity check leaves it in place.
                    if (pending[path] === deferred) {
                        pending.remove(path)
                    }
                    // Waiters receive null if decoding failed.
                    deferred.complete(decoded)
                }
            }
        }
    }

    suspend fun invalidate(path: String) = mutex.withLock {
        images.remove(path)
        // Current waiters still receive the old decode's result, while the next load starts a
        // fresh decode.
        pending.remove(path)
        mutableRevision.value += 1
    }

    suspend fun clear() = mutex.withLock {
        images.clear()
        pending.clear()
        mutableRevision.value += 1
    }
}
