/*
 * Runs local BPM and energy analysis over a batch of tracks one at a time, posting progress before
 * each. The library writes each track's audio to a temporary PCM file, which is analysed on the
 * default dispatcher. The result is stored by track id with the audio revision it came from, so
 * tracks whose stored revision still matches are skipped. Per-track errors are collected instead
 * of stopping the batch. A final summary, a feature refresh, a message listing up to five failures
 * and a state restore follow.
 */
package com.velvonor.player.features

import com.velvonor.player.audio.AudioFeatureAnalyzer
import com.velvonor.player.audio.AudioFeatures
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun JvmMusicAssistant.analyzeAudioFeatures(tracks: List<Track>) {
    // Duplicate ids collapse to their first occurrence, so the progress totals count each track
    // once.
    val targets = tracks.distinctBy { it.id }
    val failures = mutableListOf<String>()
    targets.forEachIndexed { index, track ->
        currentCoroutineContext().ensureActive()
        status(
            ImportProgress(
                "本地节拍分析",
                track.title,
                index,
                targets.size
            )
        )
        if (!library.audioAvailable(track)) return@forEachIndexed
        try {
            val revision = library.audioRevision(track)
            val existing = audioFeatures.get(track.id)
            if (existing?.revision == revision) return@forEachIndexed
            val source = Files.createTempFile(store.directory, "bpm-", ".pcm")
            try {
                library.prepareAnalysisAudio(track, source)
                currentCoroutineContext().ensureActive()
                // 90 seconds of 16 kHz mono 16-bit PCM
                check(Files.size(source) <= 2_880_000) { "分析音频超出90秒限制" }
                val features = withContext(Dispatchers.Default) {
                    AudioFeatureAnalyzer.analyzePcm(Files.readAllBytes(source), 16000, 1)
                }
                val currentRevision = library.audioRevision(track)
                // Reading the revision again after analysis rejects results from audio that
                // changed in the meantime, and the error goes into the failures list instead of
                // storing stale features.
                check(currentRevision == revision) { "分析时音频已改变，请重试" }
                audioFeatures.put(
                    AudioFeatures(
                        trackId = track.id,
                        bpm = features.first,
                        energy = features.second,
                        revision = revision
                    )
                )
            } finally {
                Files.deleteIfExists(source)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failures += "${track.title}：${error.message}"
        }
    }
    status(
        ImportProgress(
            "本地节拍分析",
            total = targets.size,
            completed = targets.size,
            detail = "未完成 ${failures.size} 首"
        )
    )
    refreshAudioFeatures(targets)
    if (failures.isNotEmpty()) {
        message("assistant", "节拍分析未完成 ${failures.size} 首：${failures.take(5).joinToString("；")}")
    }
    restoreState()
}
