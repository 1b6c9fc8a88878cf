/*
 * Deletes a track's audio file on the IO dispatcher, then strips every alias id of the track from
 * the synced library, the cache, playlists and favorites, and tombstones those ids. If the file
 * step fails for any reason other than cancellation, it returns a failed report and leaves the
 * library untouched. The library edits run under the shared music-access lock.
 */
package com.velvonor.player.platform

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除本地音频文件，并连同同步曲库、本地曲库、歌单引用、收藏一并清掉。
 */
suspend fun AndroidPlatformServices.deleteLocalTrack(track: Track): DeleteTrackReport = withContext(Dispatchers.IO) {
    // 文件删不掉就如实报失败；内容提供方拒绝删除则保留曲库记录。
    // 没有来源地址的曲目不删文件，只清曲库记录。
    val fileRemoved = try {
        // A blank source counts as missing, so fileRemoved is false and only library records are
        // cleared.
        val sourceUri = track.sourceUri?.takeUnless { it.isBlank() }
        if (sourceUri == null) {
            false
        } else {
            val uri = Uri.parse(sourceUri)
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                "file",
                null -> {
                    // A file: URI uses its path component, and a string with no scheme is taken as
                    // a plain filesystem path.
                    val path = if (uri.scheme == "file") Paths.get(requireNotNull(uri.path)) else Paths.get(sourceUri)
                    // False means the file was already gone, which later selects the "audio no
                    // longer exists" message.
                    val removed = Files.deleteIfExists(path)
                    // 清掉 MediaStore 中该路径的行。
                    runCatching {
                        activity.contentResolver.delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "${MediaStore.Audio.Media.DATA} = ?",
                            arrayOf(path.toAbsolutePath().toString()),
                        )
                    }
                    removed
                }
                "content" -> {
                    // From Android Q the recovery-aware delete is used. A false result from either
                    // branch becomes an exception below, so the catch reports failure.
                    val deleted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        deleteContentUriWithRecovery(uri, track)
                    } else {
                        deleteContentUri(uri)
                    }
                    if (!deleted) throw IllegalStateException("文件删除未获确认或提供方拒绝删除")
                    true
                }
                else -> throw IllegalStateException("不支持删除该存储位置")
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of returning a failure
        // report.
        throw error
    } catch (error: Exception) {
        return@withContext DeleteTrackReport(
            false,
            false,
            "未能删除「${track.title}」，曲库记录已保留：${error.message.orEmpty()}",
        )
    }

    // Every later filter removes all of these ids, not only track.id.
    val aliases = localTrackAliases.equivalentIds(track.id)
    try {
        // 与其他曲目写入在同一把锁下读改写。
        synchronized(AndroidMusicAccess.lock(activity)) {
            val librariesAfterRemoval = loadPlaylistsNow().map { playlist ->
                playlist.copy(tracks = playlist.tracks.filter { it.id !in aliases })
            }
            // 从同步曲库中摘掉该曲目的所有别名记录。
            saveSyncedTracks(loadSyncedTracks().filterNot { it.id in aliases })
            // The assistant's library snapshot would bring the track back without a tombstone.
            buryTracks(aliases)
            cachedTracks = cachedTracks.filterNot { it.id in aliases }
            savePlaylistsNow(librariesAfterRemoval)
            val favorites = activity.getSharedPreferences("resonance_favorites", Context.MODE_PRIVATE)
            favorites.edit().putStringSet(
                "ids",
                favorites.getStringSet("ids", emptySet()).orEmpty() - aliases,
            ).commitChecked("收藏更新失败")
        }
    } catch (error: Exception) {
        // The audio may already be deleted at this point, so fileRemoved is still reported
        // alongside the failure.
        return@withContext DeleteTrackReport(
            false,
            fileRemoved,
            "音频处理后曲库更新失败：${error.message.orEmpty()}",
        )
    }

    DeleteTrackReport(
        true,
        fileRemoved,
        if (fileRemoved) "已删除「${track.title}」的本地音频文件" else "音频已不存在，已移除曲库记录",
        aliases,
    )
}
