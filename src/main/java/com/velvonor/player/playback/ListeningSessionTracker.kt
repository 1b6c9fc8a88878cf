/*
 * Turns periodic playback samples for one track into listened-time reports. start resets all
 * session state, each sample call updates the state and may report, and finish closes the session.
 * Every sample adds elapsed clock time to a budget only while the previous sample was playing, so
 * paused or seeked spans earn nothing. Reports pass whole seconds plus a completion flag to the
 * record callback, and the fractional rest is carried forward.
 */
package com.velvonor.player.playback

/**
 * Converts playback progress into listened time, capped by elapsed wall-clock time.
 * Discontinuities (seeks) are never counted, and progress is scaled by playback speed.
 */
class ListeningSessionTracker(
    private val record: (trackId: String, seconds: Int, completed: Boolean) -> Unit
) {
    private var trackId: String? = null
    private var position = 0L
    private var duration = 0L
    private var clock = 0L
    private var speed = 1f
    private var playing = false
    private var wallBudget = 0.0
    private var remainder = 0.0
    private var heard = 0.0
    private var completed = false

    fun start(trackId: String?, positionMs: Long, nowMs: Long) {
        // Blank ids, ids starting with "together:" and "source-preview" become null, and a null id
        // records nothing.
        this.trackId = trackId?.takeIf {
            it.isNotBlank() && !it.startsWith("together:") && it != "source-preview"
        }
        position = positionMs.coerceAtLeast(0L)
        clock = nowMs
        duration = 0L
        speed = 1f
        playing = false
        wallBudget = 0.0
        remainder = 0.0
        heard = 0.0
        completed = false
    }

    fun sample(
        trackId: String?,
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        playbackSpeed: Float,
        nowMs: Long,
        discontinuity: Boolean = false
    ) {
        val id = trackId?.takeIf {
            it.isNotBlank() && !it.startsWith("together:") && it != "source-preview"
        }
        // A change of track restarts the session, so progress never carries across tracks.
        if (this.trackId != id) start(id, positionMs, nowMs)

        val elapsed = (nowMs - clock).coerceAtLeast(0L)
        val progress = positionMs - position
        val currentId = this.trackId
        if (currentId != null && playing && !discontinuity) wallBudget += elapsed
        if (currentId != null && playing && !discontinuity && progress > 0L) {
            // Progress divided by speed is capped by the budget: 2000 ms elapsed with 3000 ms of
            // progress at 1.5x accepts 2000.
            val accepted = minOf(wallBudget, progress / speed.toDouble())
            wallBudget -= accepted
            heard += accepted
            remainder += accepted
            // Fractions stay in remainder: 1500 ms accepted reports 1 second and keeps 500.
            val seconds = (remainder / 1_000.0).toInt()
            // Completion fires once, needing at least one second heard and a position at 95% of
            // the duration or more.
            val reachedEnd = !completed && heard >= 1_000 &&
                durationMs > 0L && positionMs >= durationMs * 0.95
            if (reachedEnd) completed = true
            if (seconds > 0 || reachedEnd) {
                remainder -= seconds * 1_000.0
                record(currentId, seconds, reachedEnd)
            }
        }
        // The budget is dropped after seeks or pauses, so idle time cannot be claimed later.
        if (discontinuity || !isPlaying) wallBudget = 0.0
        position = positionMs.coerceAtLeast(0L)
        duration = durationMs.coerceAtLeast(0L)
        clock = nowMs
        playing = isPlaying
        speed = playbackSpeed.takeIf { it.isFinite() && it > 0f } ?: 1f
    }

    fun finish(nowMs: Long) {
        // Account for progress since the last sample before closing the session.
        sample(trackId, maxOf(position, duration), duration, false, speed, nowMs)
        val id = trackId
        // A session that heard something but never reached 95% still reports completion here, with
        // zero seconds.
        if (id != null && !completed && heard > 0.0) {
            completed = true
            record(id, 0, true)
        }
        playing = false
    }
}
