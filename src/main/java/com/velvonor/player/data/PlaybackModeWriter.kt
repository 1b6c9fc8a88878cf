/*
 * Saves the shuffle and repeat choice through the shared queue, so rapid saves collapse into one
 * write of the newest mode.
 */
package com.velvonor.player.data

import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.model.RepeatMode

class PlaybackModeWriter(
    private val queue: PersistenceQueue,
    private val persist: suspend (PlaybackModePreference) -> Unit
) {
    fun save(shuffle: Boolean, repeat: RepeatMode) {
        val mode = PlaybackModePreference(shuffle, repeat)
        // A save made before the previous one is written replaces its action under this key,
        // unless a plain submit came in between.
        queue.submitLatest("playback.mode") { persist(mode) }
    }
}
