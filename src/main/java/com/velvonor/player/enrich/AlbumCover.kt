package com.velvonor.player.enrich

import java.nio.file.Path

/** A cover image saved on disk, the album it was matched to and the catalogue it came from. */
data class AlbumCover(val path: Path, val album: String, val source: String)
