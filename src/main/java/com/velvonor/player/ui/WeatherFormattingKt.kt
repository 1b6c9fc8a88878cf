/*
 * Formats an epoch-millisecond timestamp as month-day and 24-hour time in the default locale, such
 * as 03-07 14:05.
 */
@file:JvmName("WeatherFormattingKt")

package com.velvonor.player.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatWeatherUpdate(timestampMs: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timestampMs))
