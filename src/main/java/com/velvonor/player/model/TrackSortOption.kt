/*
 * Orders a track list can use, each with its display label.
 */
package com.velvonor.player.model

enum class TrackSortOption(val label: String) {
    Default("默认排序"),
    Title("按歌名"),
    Artist("按歌手"),
    Album("按专辑"),
    DurationAsc("时长从短到长"),
    DurationDesc("时长从长到短"),
}
