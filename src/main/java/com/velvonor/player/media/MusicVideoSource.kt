/*
 * Declares a suspending source of music videos: find a BilibiliVideo by song search or by link,
 * download it to a path with progress callbacks, and fetch a cover that may be null.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SongRequest
import java.nio.file.Path

interface MusicVideoSource {
    suspend fun search(song: SongRequest): List<BilibiliVideo>
    suspend fun inspect(link: String): BilibiliVideo
    suspend fun download(
        video: BilibiliVideo,
        destination: Path,
        onProgress: (ImportProgress) -> Unit
    ): Path
    suspend fun cover(url: String, destination: Path): Path?
}
