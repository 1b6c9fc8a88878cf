package com.velvonor.player.model

/**
 * One song of the library. sourceUri is null for a track whose audio is gone (it can be
 * restored or relinked); artworkPath is null until a cover is known.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationText: String,
    val artworkSeed: Int = 0,
    val isFavorite: Boolean = false,
    val sourceUri: String? = null,
    val artworkPath: String? = null,
    val mimeType: String = "audio/mpeg",
) {
    val isMissingCover: Boolean get() = artworkPath.isNullOrBlank()
    val isMissingArtist: Boolean get() = artist.isBlank() || artist in UNKNOWN_ARTISTS
    val isMissingAlbum: Boolean get() = album.isBlank() || album == UNKNOWN_ALBUM

    fun isMissingAnyMetadata(): Boolean = isMissingArtist || isMissingAlbum || isMissingCover

    private companion object {
        val UNKNOWN_ARTISTS = setOf("未知歌手", "未知艺术家")
        const val UNKNOWN_ALBUM = "未知专辑"
    }
}
