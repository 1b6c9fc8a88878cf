/*
 * Formats a second count using its largest units: 3725 gives 1小时2分钟 and 45 gives 45秒, while zero
 * or less gives fixed text.
 */
package com.velvonor.player.model

fun formatListeningSeconds(seconds: Long): String {
    if (seconds <= 0) return "未听过"
    val hours = seconds / 3_600
    val minutes = (seconds % 3_600) / 60
    val rest = seconds % 60
    return when {
        hours > 0 -> "${hours}小时" + if (minutes > 0) "${minutes}分钟" else ""
        minutes > 0 -> "${minutes}分钟"
        else -> "${rest}秒"
    }
}
