package com.velvonor.player.platform

import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 修改曲目的标题/歌手/专辑，空白输入保留原值。新值回写进曲库和所有引用这首歌的歌单。
 */
suspend fun AndroidPlatformServices.editTrackMetadata(
    newTitle: String,
    newArtist: String,
    newAlbum: String,
    track: Track,
): Track = withContext(Dispatchers.IO) {
    // Trimmed, and blank falls back to the old value, so "  " keeps the current title.
    val title = newTitle.trim().ifBlank { track.title }
    val artist = newArtist.trim().ifBlank { track.artist }
    val album = newAlbum.trim().ifBlank { track.album }
    val updated = track.copy(title = title, artist = artist, album = album)

    // The cache is updated before, and outside, the locked write.
    cachedTracks = cachedTracks.map { if (it.id == track.id) updated else it }
    // 与其他曲目写入在同一把锁下读改写。
    synchronized(AndroidMusicAccess.lock(activity)) {
        // associateBy keeps an id's first position but its last value, so the track is replaced in
        // place, or appended once if it was absent before.
        val remaining = (loadSyncedTracks() + updated).associateBy { it.id }.values.toList()
        saveSyncedTracks(
            remaining
        )
    }

    // 歌单里引用这首歌的记录一律跟着改，保持曲库与歌单文案一致。
    val updatedPlaylists = loadPlaylists().map { playlist ->
        playlist.copy(tracks = playlist.tracks.map { if (it.id == track.id) updated else it })
    }
    savePlaylists(updatedPlaylists)
    updated
}
