/*
 * Provides a composable listening-stats snapshot. It follows the services' live flow when one
 * exists, and otherwise reloads the full stats on the IO dispatcher every second, keeping the last
 * good stats when a reload fails.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.platform.PlaybackServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun rememberListeningStats(services: PlaybackServices?): ListeningStatsSnapshot {
    val statsFlow = services?.listeningStats
    if (statsFlow != null) return statsFlow.collectAsState().value
    // Without a live flow, reload the full stats off the main thread once a second.
    return produceState(ListeningStatsSnapshot(), services) {
        // Keyed on services, so a new services object restarts this loop; with null services the
        // loop never runs and the empty default snapshot stays.
        while (isActive && services != null) {
            value = withContext(Dispatchers.IO) {
                try {
                    ListeningStatsSnapshot(stats = services.allListeningStats, loaded = true)
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation ends the loop instead of becoming an error
                    // snapshot.
                    throw error
                } catch (error: Exception) {
                    // Keeps the previous stats and loaded flag and only adds the message, so a
                    // failed reload hides no data.
                    ListeningStatsSnapshot(
                        stats = value.stats,
                        loaded = value.loaded,
                        error = "听歌记录暂不可用，原有记录已保留"
                    )
                }
            }
            delay(1_000)
        }
    }.value
}
