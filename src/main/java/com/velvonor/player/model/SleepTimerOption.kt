/*
 * Sleep timer choices with display labels; minutes is null for Off and EndOfTrack.
 */
package com.velvonor.player.model

enum class SleepTimerOption(
    val label: String,
    val minutes: Int?,
) {
    Off("关闭定时", null),
    Min15("15 分钟", 15),
    Min30("30 分钟", 30),
    Min45("45 分钟", 45),
    Min60("60 分钟", 60),
    EndOfTrack("播完当前歌曲停止", null),
}
