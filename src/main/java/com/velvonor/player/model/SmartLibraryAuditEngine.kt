/*
 * Scans a track list in one pass and returns a SmartLibraryAuditReport with proposed tag fixes and
 * likely duplicate groups. For each track, quality tags, source prefixes and file extensions are
 * stripped from the title. An "Artist - Title" form is split when the artist is missing, and
 * missing albums get a placeholder. A CleanTagDraft is kept only when a field changed. Tracks with
 * a known artist are bucketed by a normalized artist/title key plus duration text, and buckets of
 * two or more become groups with a recommended keeper.
 */
package com.velvonor.player.model

object SmartLibraryAuditEngine {
    // 标题中常见的音质/来源前缀、扩展名与码率后缀
    private val trashPatterns = listOf(
        // 开头方括号内的音质标签
        Regex("^\\[(?:mqms2|[0-9]{2,4}k(?:bps)?|flac|sq|hq|无损(?:音质)?|高品质|高音质)\\]\\s*", RegexOption.IGNORE_CASE),
        Regex("^【(?:mqms2|[0-9]{2,4}k(?:bps)?|flac|sq|hq|无损(?:音质)?|高品质|高音质)】\\s*", RegexOption.IGNORE_CASE),
        // 常见英文/数字码前缀
        Regex("^(kw|kg|wy|tx|128k|320k|flac|sq|hq)_+", RegexOption.IGNORE_CASE),
        // 文件扩展名
        Regex("\\.(mp3|flac|m4a|wav|aac|ogg|opus)$", RegexOption.IGNORE_CASE),
        Regex("_+(128|320)k$", RegexOption.IGNORE_CASE)
    )

    /**
     * 深度分析本地曲库，生成清洗草稿列表与重复组
     */
    fun audit(tracks: List<Track>): SmartLibraryAuditReport {
        val tagDrafts = mutableListOf<CleanTagDraft>()
        // mutableMapOf keeps insertion order, so duplicate groups come out in the order their keys
        // were first seen.
        val duplicateMap = mutableMapOf<String, MutableList<Track>>()

        tracks.forEach { track ->
            var rawTitle = track.title.trim()
            var rawArtist = track.artist.trim()
            var rawAlbum = track.album.trim()

            var draftTitle = rawTitle
            var draftArtist = rawArtist
            var draftAlbum = rawAlbum

            val repairReasons = mutableListOf<String>()

            var isDirty = false

            // Step 1: 清除平台前缀/后缀垃圾
            trashPatterns.forEach { pattern ->
                if (pattern.containsMatchIn(draftTitle)) {
                    // Patterns run in list order on the already-stripped title, so "[flac]
                    // kw_Song.mp3" loses "[flac] ", then "kw_", then ".mp3", leaving "Song".
                    draftTitle = draftTitle.replace(pattern, "").trim()
                    repairReasons.add("清除垃圾前缀或扩展名")
                    isDirty = true
                }
            }

            // Step 2: 分离艺术家 - 歌名
            if (draftTitle.contains(" - ") && (track.isMissingArtist || draftArtist == "未知歌手")) {
                // limit = 2 splits only at the first " - ", so "A - B - C" gives artist "A" and
                // title "B - C".
                val parts = draftTitle.split(" - ", limit = 2)
                if (parts.size == 2) {
                    val firstPart = parts[0].trim()
                    val secondPart = parts[1].trim()
                    // If either half is blank, the title stays unsplit.
                    if (firstPart.isNotBlank() && secondPart.isNotBlank()) {
                        draftArtist = firstPart
                        draftTitle = secondPart
                        repairReasons.add("分离标题中混杂的歌手名")
                        isDirty = true
                    }
                }
            }

            // Step 3: 规范化元数据
            if (track.isMissingArtist && draftArtist.isBlank()) {
                // This does not set isDirty, so a blank artist alone never produces a draft.
                draftArtist = "未知歌手"
            }
            if (track.isMissingAlbum) {
                // Title "Song" gives album "单曲 - Song". Because this sets isDirty, a track flagged
                // as missing its album gets a draft unless its stored fields already equal the
                // suggestions.
                draftAlbum = if (draftTitle.isNotBlank()) "单曲 - $draftTitle" else "未知专辑"
                repairReasons.add("规范未知专辑")
                isDirty = true
            }

            // Suggestions are compared with the stored, untrimmed values, so a draft appears only
            // when something visibly differs.
            if (isDirty && (draftTitle != track.title || draftArtist != track.artist || draftAlbum != track.album)) {
                tagDrafts.add(
                    CleanTagDraft(
                        trackId = track.id,
                        originalTitle = track.title,
                        originalArtist = track.artist,
                        originalAlbum = track.album,
                        suggestedTitle = draftTitle,
                        suggestedArtist = draftArtist,
                        suggestedAlbum = draftAlbum,
                        reason = repairReasons.distinct().joinToString("，"),
                        true
                    )
                )
            }

            // Step 4: 分组查找重复项
            if (!track.isMissingArtist && draftTitle.isNotBlank()) {
                // Uses the cleaned artist and title, so "A-Ha"/"Take On Me" at "3:45" keys as
                // "aha::takeonme::3:45". A different durationText keeps otherwise equal tracks
                // apart, and tracks flagged as missing an artist are never grouped.
                val normalizedKey = "${normalizeTrackKey(draftArtist, draftTitle)}::${track.durationText}"
                duplicateMap.getOrPut(normalizedKey) { mutableListOf() }.add(track)
            }
        }

        // Step 5: 组装分组去重结果
        val duplicateGroups = mutableListOf<DuplicateGroup>()
        // Single-track buckets are dropped. Each group keeps its whole list, including the
        // recommended track.
        duplicateMap.forEach { (key, list) ->
            if (list.size > 1) {
                // 评分加权挑选最优项：FLAC优先 > 收藏 > 有封面 > 有专辑
                val bestTrack = list.sortedWith(
                    compareByDescending<Track> { it.mimeType.contains("flac", ignoreCase = true) }
                        .thenByDescending { it.isFavorite }
                        .thenByDescending { !it.isMissingCover }
                        .thenByDescending { !it.isMissingAlbum }
                ).first()

                // sortedWith is stable, so when all flags tie, the earliest scanned track in the
                // bucket is recommended.
                duplicateGroups.add(
                    DuplicateGroup(
                        key = key,
                        tracks = list,
                        recommendedToKeepId = bestTrack.id,
                        selectedToCleanIds = emptySet()
                    )
                )
            }
        }

        // The counts come from the list sizes, so they always agree with the lists returned here.
        return SmartLibraryAuditReport(
            totalScanned = tracks.size,
            tagIssueCount = tagDrafts.size,
            duplicateGroupCount = duplicateGroups.size,
            tagDrafts = tagDrafts,
            duplicateGroups = duplicateGroups
        )
    }

    private fun normalizeTrackKey(artist: String, title: String): String {
        // After lowercasing, only Unicode letters and digits are kept, so CJK titles survive while
        // spaces, hyphens and brackets vanish.
        val cleanArtist = artist.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
        val cleanTitle = title.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
        return "$cleanArtist::$cleanTitle"
    }
}
