/*
 * Rebuilds the set of trusted BPM values. A track keeps its cached BPM only when its audio is
 * available and its current audio revision matches the cached revision. The result is published to
 * both the assistant field and the observable state.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun refreshAudioFeatures(tracks: List<Track>, assistant: JvmMusicAssistant) {
    val result = buildMap {
        tracks.forEach { track ->
            currentCoroutineContext().ensureActive()
            val features = assistant.audioFeatures[track.id]
            // Features with a non-positive BPM or a blank revision are dropped without querying
            // the library.
            if (features != null && features.bpm > 0 && features.revision.isNotBlank()) {
                try {
                    if (assistant.library.audioAvailable(track)) {
                        val revision = assistant.library.audioRevision(track)
                        if (revision == features.revision) put(track.id, features.bpm)
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the whole refresh stops, while other errors only
                    // drop that track.
                    throw error
                } catch (error: Exception) {
                    // A track whose audio cannot be checked keeps no validated BPM.
                }
            }
        }
    }
    // The map is replaced outright, so any track not in the list loses its validated BPM.
    assistant.validatedBpms = result
    assistant.mutableState.value = assistant.mutableState.value.copy(audioBpms = result)
}
