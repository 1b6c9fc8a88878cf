/*
 * Decides whether metadata search results or video titles name the same recording as a requested
 * song. Titles and artists are compared through a lowercase letters-and-digits key, and a trailing
 * ellipsis marks a truncated field that only needs to be a prefix. matches first checks the title
 * and artist, then rejects version variants the request did not ask for. choose keeps the distinct
 * strict matches and fails when more than one remains. videoNames pulls possible song names from
 * video titles for the requested artist.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.SongRequest

object SongIdentityResolver {
    /**
     * Matches at the very end two or more dots or a run of ellipsis characters, plus trailing
     * spaces; "Hello…" counts as truncated and has prefix "Hello".
     */
    private val ellipsis = Regex("(?:\\.{2,}|…+|⋯+|︙+)\\s*$")

    fun truncated(value: String) = ellipsis.containsMatchIn(value)
    fun prefix(value: String) = value.replace(ellipsis, "").trim()
    /**
     * Removes parenthesised featuring credits, ASCII or full-width: "Song (feat. X)" becomes
     * "Song".
     */
    fun searchTitle(value: String) =
        value.replace(Regex("""\s*[（(]\s*(?i:feat\.?|ft\.?|featuring)\s+[^）)]*[）)]"""), "").trim()
    /**
     * Drops spaces and punctuation, so "A-Ha!" gives "aha".
     */
    private fun key(value: String) = value.lowercase().filter(Char::isLetterOrDigit)

    fun matches(request: SongRequest, candidate: SongRequest): Boolean {
        // A truncated candidate cannot be confirmed, so it is never accepted.
        if (truncated(candidate.title) || truncated(candidate.artist)) return false

        val requestTitle = key(prefix(request.title))
        val artist = key(prefix(request.artist))
        // A title key under two characters or an empty artist key is too weak to match on.
        if (requestTitle.length < 2 || artist.isBlank()) return false

        val candidateTitle = key(candidate.title)
        val candidateArtist = key(candidate.artist)
        // Request "Long Ti…" gives key "longti", which matches candidate "Long Title" by prefix.
        val titleMatches = if (truncated(request.title)) candidateTitle.startsWith(requestTitle) else candidateTitle == requestTitle
        val artistMatches = if (truncated(request.artist)) candidateArtist.startsWith(artist) else candidateArtist == artist
        if (!(titleMatches && artistMatches)) return false

        // 原词未指定版本时，不能把伴奏、DJ、局部片段或变速类录音当作同一首歌。
        if ('+' in candidate.title && '+' !in request.title || '＋' in candidate.title && '＋' !in request.title) return false
        // Matches any bracket group containing 版, such as (伴奏版), but only when the request has no
        // bracket at all.
        val bracketedVersion = Regex("""[（(\[【][^）)\]】]*版[^）)\]】]*[）)\]】]""")
        if (request.title.none { it in "（([【" } && bracketedVersion.containsMatchIn(candidate.title)) return false
        // 关键词既检查中文录音形态，也检查 ASCII 词边界；否则短词会误伤合法长词。
        listOf("伴奏", "现场", "演唱会", "翻唱", "变速", "混音", "加速", "减速", "铃声", "剪辑", "片段", "串烧", "女声版", "男声版").forEach { marker ->
            if (candidate.title.contains(marker, ignoreCase = true) && !request.title.contains(marker, ignoreCase = true)) return false
        }
        // Letter lookarounds stop "dj" matching inside "adjust"; each word found must also appear
        // in the request.
        Regex("""(?<![a-z])(dj|live|remix|cover|instrumental|remaster(?:ed)?)(?![a-z])""", RegexOption.IGNORE_CASE)
            .findAll(candidate.title)
            .forEach { if (!request.title.contains(it.value, ignoreCase = true)) return false }
        return true
    }

    fun choose(request: SongRequest, candidates: List<SongRequest>): SongRequest? {
        // 这里只归并完全相同的规范化关键词，不使用 contains 之类宽松规则合并不同版本。
        val strictMatches = candidates
            .filter { matches(request, it) }
            .distinctBy { key(it.title) + "|" + key(it.artist) }
        // Throws IllegalStateException listing up to four matches.
        if (strictMatches.size > 1) {
            error("歌名被截断且存在多个候选，请补充完整名称：${strictMatches.take(4).joinToString("；") { "${it.artist} - ${it.title}" }}")
        }
        // No match gives null; one match keeps the request's album if it is not blank, and the
        // request's reason.
        return strictMatches.singleOrNull()?.copy(
            album = request.album.ifBlank { strictMatches.single().album },
            reason = request.reason
        )
    }

    fun videoNames(request: SongRequest, videos: List<BilibiliVideo>): List<SongRequest> = videos.flatMap { video ->
        // 艺人被截断时无法确认视频归属。
        if (truncated(request.artist)) return@flatMap emptyList()
        // 括号中的书名号是强命名意图；二段标题可以是歌名，也可能只是播放列表/制作标签。
        val bracketed = Regex("""[《〈]([^》〉]+)[》〉]""").findAll(video.title).map { it.groupValues[1] }.toList()
        // "Artist - Song | list" yields "Song"; the artist is escaped so regex characters in it
        // match literally.
        val colon = Regex("""^\s*${Regex.escape(prefix(request.artist))}\s*[-—–]\s*(.+?)(?:\s*[|｜].*)?$""", RegexOption.IGNORE_CASE)
            .find(video.title)?.groupValues?.get(1)
        // Names are kept only when the title key contains the artist key or the uploader key
        // equals it.
        if (key(video.title).contains(key(prefix(request.artist))) || key(video.uploader) == key(prefix(request.artist)))
            (bracketed + listOfNotNull(colon)).map { SongRequest(it.trim(), prefix(request.artist), request.album) }
        else emptyList()
    }
}
