package com.velvonor.player.features

import com.velvonor.player.model.DAILY_PLAYLIST_ID
import com.velvonor.player.model.Playlist

import java.util.UUID

internal suspend fun JvmMusicAssistant.saveToPlaylist(trackIds: List<String>, playlistId: String?, newName: String?): String {
    // The limit counts duplicates, because it is checked before they are dropped.
    require(trackIds.size in 1..300) { "一次可保存 1–300 首歌曲" }
    // Repeated ids are saved once. An id missing from the library fails here, before any new
    // playlist is created.
    val tracks = trackIds.distinct().map { id -> library.tracks().firstOrNull { it.id == id } ?: error("歌曲已不在曲库中") }
    val target = when {
        // A new name creates an empty playlist first, then the tracks are added to it.
        newName != null -> {
            // Names are trimmed and cut to 80 characters, so a whitespace-only name is rejected.
            val name = newName.trim().take(80)
            require(name.isNotBlank()) { "请输入歌单名称" }
            "playlist-${UUID.randomUUID()}".also { id ->
                library.savePlaylists(library.playlists() + Playlist(id, name, "0 首", emptyList(), id.hashCode()))
            }
        }
        else -> playlistId ?: error("请选择目标歌单")
    }
    // The daily recommendations playlist is generated and cannot take saved tracks.
    require(target != DAILY_PLAYLIST_ID) { "请保存到自建歌单" }
    addToPlaylist(target, tracks)
    return "已将 ${tracks.size} 首加入歌单，更新推荐时保留"
}
