/*
 * Runs one song import as a suspending call, keyed by source and song id, and updates a shared
 * error map and the controller's message.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.SourceSong
import com.velvonor.player.platform.MusicAssistantServices
import java.util.concurrent.CancellationException

// Imports a song into the target, reloads, and records or clears the per-song error.
internal class ImportSongTask(
    private val song: SourceSong,
    private val services: MusicAssistantServices,
    private val target: String,
    private val feature: MusicFeatureController,
    private val errors: MutableState<Map<String, String>>,
) {
    suspend operator fun invoke() {
        // For example, sourceId "a" and id "7" give "a:7", the same key format SongItemContent
        // builds.
        val key = "${song.sourceId}:${song.id}"
        try {
            services.importSourceSong(song, target)
            feature.onReload()
            // Assigns a new map so observers see the change; removing an absent key leaves the map
            // unchanged.
            errors.value = errors.value - key
            feature.message = "已下载并保存"
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being stored as a song
            // error.
            throw exception
        } catch (exception: Exception) {
            errors.value = errors.value + (key to "下载未完成：${exception.message}。可点“换来源”重选。")
        }
    }
}
