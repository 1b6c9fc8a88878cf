/*
 * Derives a gain for a track by running an FFmpeg loudness analysis, and caches it in shared
 * preferences keyed by track id. analyze checks the cache, turns the source into an input FFmpeg
 * can open, waits for the asynchronous session under a time limit, and stores a successful gain.
 * All of this happens while holding one process-wide mutex.
 */
package com.velvonor.player.audio

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidLoudnessAnalyzer(context: Context) {
    private val context = context.applicationContext
    private val preferences: SharedPreferences = this.context.getSharedPreferences("resonance_ui_state", Context.MODE_PRIVATE)

    /**
     * Returns null when the key is absent or the stored value is NaN or infinite, so only a usable
     * gain counts as cached.
     */
    fun cached(trackId: String): Float? {
        val key = "gain.auto.r128-v1." + trackId
        return preferences.takeIf { it.contains(key) }
            ?.getFloat(key, 0f)
            ?.takeIf(Float::isFinite)
    }

    suspend fun analyze(trackId: String, source: String): Float {
        // Analyses run one at a time across all instances.
        return analysisMutex.withLock {
            // The cache is checked again under the lock, so a caller queued behind an analysis of
            // the same track reuses its stored gain.
            cached(trackId)?.let { return it }
            // FFmpeg needs a SAF parameter for content URIs and a plain path for file URIs.
            val input = withContext(Dispatchers.IO) {
                when {
                    source.startsWith("content://") -> {
                        FFmpegKitConfig.getSafParameterForRead(context, Uri.parse(source))
                    }
                    source.startsWith("file:") -> Uri.parse(source).path ?: source
                    else -> source
                }
            }
            // After 180 seconds the timeout cancels the wait and throws, and the cancellation
            // handler below then cancels the FFmpeg session.
            val gain = withTimeout(180_000L) {
                suspendCancellableCoroutine<Float?> { continuation ->
                    val session = FFmpegKit.executeWithArgumentsAsync(
                        LoudnessAnalysis.arguments(input),
                        { completed ->
                            if (continuation.isActive) {
                                // Resumes with null when FFmpeg fails, and the null path then
                                // returns 0f without caching, so the track is analysed again next
                                // time.
                                continuation.resume(
                                    ReturnCode.isSuccess(completed.returnCode)
                                        .takeIf { it }
                                        ?.let { LoudnessAnalysis.gainFromOutput(completed.getAllLogsAsString(5_000).orEmpty()) }
                                )
                            }
                        }
                    )
                    continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
                }
            } ?: return@withLock 0f

            withContext(Dispatchers.IO) {
                // commit writes synchronously, hence the IO dispatcher, and a false result makes
                // check throw IllegalStateException.
                check(
                    preferences.edit()
                        .putFloat("gain.auto.r128-v1." + trackId, gain)
                        .commit()
                )
            }
            gain
        }
    }

    companion object {
        private val analysisMutex = Mutex()
    }
}
