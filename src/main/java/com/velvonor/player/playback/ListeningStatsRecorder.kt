/*
 * Drives the tracker with the injected clock under the instance lock and forwards each report to
 * the repository. It asks the repository to flush on start, on pause and on finish.
 */
package com.velvonor.player.playback

/** Thread-safe tracked-playback adapter around [ListeningStatsRepository]. */
class ListeningStatsRecorder(
    private val repository: ListeningStatsRepository,
    private val nowMs: () -> Long
) {
    private val tracker = ListeningSessionTracker { id, seconds, completed ->
        repository.record(id, seconds, completed)
    }

    @Synchronized
    fun start(id: String?, positionMs: Long = 0L) {
        repository.flushSoon()
        tracker.start(id, positionMs, nowMs())
    }

    @Synchronized
    fun sample(
        id: String?,
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        speed: Float,
        discontinuity: Boolean = false
    ) {
        tracker.sample(id, positionMs, durationMs, playing, speed, nowMs(), discontinuity)
        // A paused sample flushes soon, so the pending time is saved.
        if (!playing) repository.flushSoon()
    }

    @Synchronized
    fun finish() {
        tracker.finish(nowMs())
        repository.flushSoon()
    }

    /**
     * This takes no lock because it only touches the repository.
     */
    fun flushSoon() {
        repository.flushSoon()
    }
}
