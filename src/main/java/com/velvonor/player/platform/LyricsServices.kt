/*
 * Declares the lyrics operations a platform provides: loading, AI requests, saving offsets,
 * embedding lyrics into audio files, and editing metadata. It also has overlay hooks whose
 * defaults report the permission as held and do nothing, for platforms without floating lyrics.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

interface LyricsServices {
    suspend fun loadLyrics(track: Track, forceRefresh: Boolean = false): LyricsFetchResult
    suspend fun requestAiLyrics(track: Track): LyricsFetchResult
    /**
     * Returns the Lyrics after the offset is saved, so callers can use the updated value directly.
     */
    suspend fun saveLyricsOffset(track: Track, offsetMs: Long): Lyrics
    suspend fun embedLyricsToAudioFile(track: Track, lyrics: Lyrics): Boolean
    suspend fun chooseLyricsFolder(): String?
    suspend fun editTrackMetadata(track: Track, newTitle: String, newArtist: String, newAlbum: String): Track
    /** 检查是否已获"在其他应用上层显示"权限；默认恒为 true。 */
    fun canDrawOverlays(): Boolean = true
    /** 请求授予浮窗权限；返回是否当前已允许，默认为 false。 */
    fun requestOverlayPermission(): Boolean = false
    /** 更新系统级悬浮歌词内容；默认忽略。 */
    fun updateFloatingLyrics(player: PlayerState, lyrics: LyricsUiState, settings: MusicFeatureSettings) {}
}
