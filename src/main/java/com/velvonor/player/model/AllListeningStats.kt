package com.velvonor.player.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** All listening time: the total, each track's stats by id, and seconds per day keyed yyyy-MM-dd. */
data class AllListeningStats(
    val totalListeningSeconds: Long = 0,
    val tracks: Map<String, TrackListeningStats> = emptyMap(),
    val daily: Map<String, Long> = emptyMap(),
) {
    fun getTodaySeconds(): Long = daily[SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())] ?: 0L

    fun getTodayFormatted(): String = formatListeningSeconds(getTodaySeconds())

    fun getFormattedTotalDuration(): String = formatListeningSeconds(totalListeningSeconds)
}
