/*
 * Contract for suspending metadata searches that return candidate songs.
 */
package com.velvonor.player.media

import com.velvonor.player.model.SongRequest

/** 音乐元数据搜索接口。 */
interface SongMetadataLookup {
    suspend fun search(song: SongRequest): List<SongRequest>
}
