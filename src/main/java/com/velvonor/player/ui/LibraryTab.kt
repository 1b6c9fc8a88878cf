/*
 * Library tabs, each carrying the text shown as its tab label.
 */
package com.velvonor.player.ui

internal enum class LibraryTab(val label: String) {
    Tracks("歌曲"),
    Playlists("歌单"),
    Albums("专辑"),
    Artists("歌手"),
}
