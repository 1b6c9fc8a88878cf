/*
 * Runs recommendation fetching as a periodic WorkManager job and manages its schedule. configure,
 * in the companion, reads the feature settings and either cancels the unique periodic work or
 * enqueues it with network, storage and backoff constraints. WorkManager then creates the worker
 * and calls doWork. doWork reads the settings again when it runs, so a run that fires after the
 * feature was turned off ends as success. Otherwise it becomes a foreground service with a
 * low-importance notification before calling recommend. Failed runs are retried a limited number
 * of times.
 */
package com.velvonor.player.features

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.platform.MusicAssistantServices
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class RecommendationWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Settings are fetched here rather than passed in as input data, so each run acts on the
        // current toggles.
        val assistant = AndroidMusicAccess.runtime(applicationContext)
        val settings = assistant.settings()
        if (!settings.recommendationsEnabled || !settings.backgroundRecommendations) {
            return Result.success()
        }
        return try {
            // If promoting to foreground throws, the generic catch below treats it like a failed
            // recommend call.
            setForeground(foregroundInfo())
            val services: MusicAssistantServices = assistant
            services.recommend()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // runAttemptCount starts at 0, so runs 0 and 1 return retry and the third run, with
            // count 2, returns failure.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    private fun foregroundInfo(): ForegroundInfo {
        // Re-creating a channel with an existing ID does not add a second channel, so doing this
        // on every run is harmless.
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "推荐音乐下载", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("Resonance 每日推荐")
            .setContentText("正在准备推荐音乐，可在音乐助手查看或取消")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        // The foreground service type argument exists only from API 29; older versions use the
        // two-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(2002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(2002, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "resonance-recommendations"

        /**
         * This is the only shown place that cancels or reschedules the job, so it must run again
         * whenever these settings change.
         */
        fun configure(context: Context, settings: MusicFeatureSettings) {
            val work = WorkManager.getInstance(context)
            if (!settings.recommendationsEnabled || !settings.backgroundRecommendations) {
                work.cancelUniqueWork("resonance-recommendations")
                return
            }
            // A retried run waits 30 minutes, and the wait doubles on each further retry, for
            // example 30 and then 60 minutes. Unmetered-only mode requires an unmetered network;
            // otherwise any connection is enough.
            val request = PeriodicWorkRequest.Builder(
                RecommendationWorker::class.java,
                settings.intervalHours.toLong(),
                TimeUnit.HOURS
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(
                            if (settings.recommendationsUnmeteredOnly) NetworkType.UNMETERED
                            else NetworkType.CONNECTED
                        )
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.MINUTES
                )
                .build()
            // UPDATE applies the new request to an existing schedule with this name, so repeated
            // configure calls do not stack duplicate jobs.
            work.enqueueUniquePeriodicWork(
                "resonance-recommendations",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
