package com.velvonor.player.enrich

import com.velvonor.player.model.SongRequest

/** Finds cover artwork for a song; force skips cached covers and remembered misses. */
interface MusicArtworkSource {
    suspend fun find(song: SongRequest, force: Boolean): AlbumCover?
}
