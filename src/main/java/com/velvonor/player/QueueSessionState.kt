/*
 * Exposes Compose state holders as a PlaybackSession.State, so session code reads and writes them
 * directly. Player state goes through the playback store, while the custom queue and the active
 * playlist use their own holders. The selected playlist and full library are read-only here.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.playback.PlaybackStateStore

internal class QueueSessionState(
    private val playback: PlaybackStateStore,
    private val customQueueState: MutableState<List<Track>?>,
    private val activePlaylistIdState: MutableState<String?>,
    private val selectedPlaylistIdState: MutableState<String?>,
    private val libraryQueueReference: State<List<Track>>,
) : PlaybackSession.State {
    override var player: PlayerState
        get() = playback.state.value
        set(value) {
            playback.state.value = value
        }

    override var customQueue: List<Track>?
        get() = customQueueState.value
        set(value) {
            customQueueState.value = value
        }

    override var activePlaylistId: String?
        get() = activePlaylistIdState.value
        set(value) {
            activePlaylistIdState.value = value
        }

    override val selectedPlaylistId: String?
        get() = selectedPlaylistIdState.value

    override val fullLibraryQueue: List<Track>
        get() = libraryQueueReference.value

    /**
     * Recomputed on every read from the current custom queue and library, so it follows changes to
     * either without caching.
     */
    override val queue: List<Track>
        get() = resolvePlaybackQueue(customQueueState.value, libraryQueueReference.value)
}
