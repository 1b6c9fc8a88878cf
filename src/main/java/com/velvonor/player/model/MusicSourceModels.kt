/*
 * Flags version markers like Live or Remix, turns video titles into song titles while keeping
 * version brackets, and decides when catalogue artwork should be fetched.
 */
package com.velvonor.player.model

private val recordingVariant = Regex(
    """(?i)\b(live|remix|cover|instrumental|remaster(?:ed)?|medley|slowed|sped[ -]?up)\b|现场|演唱会|翻唱|混音|混剪|伴奏|加速|减速|变速|串烧|合集|循环版|剪辑版"""
)

/** 判断标题是否表达独立录音/版本（Live、Remix、翻唱等）。 */
fun hasRecordingVariant(title: String): Boolean = recordingVariant.containsMatchIn(title)

/**
 * 将视频标题转换为歌名：
 * 去掉音频文件扩展名和“歌手 - ”前缀，移除含音质等噪音标记的括号，
 * 但保留含 Live、Remix、Cover 等版本信息的括号。
 * 结果为空时返回去除首尾空白的原标题。
 */
fun catalogTrackTitle(title: String, artist: String): String {
    var text = title.trim().replace(Regex("(?i)\\.(mp3|flac|m4a|wav|ape|ogg|aac)$"), "")
    if (artist.isNotBlank() && text.startsWith("$artist - ", ignoreCase = true)) {
        // Skips the artist plus the three characters of " - ", so "Artist - Song.mp3" becomes
        // "Song".
        text = text.substring(artist.length + 3)
    }
    val noise = Regex("(?i)320k|flac|hi-?res|\\bsq\\b|\\bhq\\b|无损|高音质|高品质|高清|完整版|official audio")
    val cleaned = Regex("""[\[(【（][^\])】）]*[\])】）]""").replace(text) { match ->
        val value = match.value
        // Drops "(320k)" but keeps "(Live 320k)", because a version marker outweighs a noise tag.
        if (noise.containsMatchIn(value) && !hasRecordingVariant(value)) "" else value
    }
    // If cleaning leaves nothing, the trimmed original is returned, extension included.
    return cleaned.trim().ifBlank { title.trim() }
}

fun needsCatalogArtwork(
    track: Track,
    origin: MediaOrigin?,
    forceRefresh: Boolean = false,
    customCover: Boolean = false,
    legacyVideo: Boolean = false
): Boolean {
    if (customCover) return false
    // A chosen cover (customCover or the "自选封面" kind) blocks refetching even when forceRefresh is
    // set.
    if (origin?.coverKind == "自选封面") return false
    if (!track.isMissingCover && !forceRefresh) {
        // 已有封面时，只有视频缩略图或未分类的旧视频封面才需要重新获取目录封面。
        val explicitVideoCover = origin?.coverKind == "视频缩略图"
        // With origin null, only legacyVideo can make this true.
        val legacyUncategorisedVideo = (origin?.sourceId == "bilibili" || legacyVideo) &&
            (origin == null || origin.coverKind in setOf("", "待匹配"))
        if (!explicitVideoCover && !legacyUncategorisedVideo) return false
    }
    return true
}
