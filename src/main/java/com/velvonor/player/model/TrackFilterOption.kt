/*
 * Filters a track list can use, each with its display label.
 */
package com.velvonor.player.model

enum class TrackFilterOption(val label: String) {
    All("全部歌曲"),
    Lossless("无损音质"),
    HighQuality("有损音质"),
    MissingCover("缺少封面"),
    MissingLyrics("缺少歌词"),
    MissingMetadata("信息不全"),
}
