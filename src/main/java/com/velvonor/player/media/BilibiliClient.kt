/*
 * Finds, ranks and downloads song audio from bilibili.com videos, and fetches their cover images.
 * signed() adds wts and w_rid parameters to a query, using a key that is rebuilt from the nav
 * response at most once an hour. search() filters and ranks result rows with candidateScore().
 * download() picks audio URLs from the playurl response and passes each one to transfer() in turn
 * until one succeeds. transfer() and cover() check the host, write the stream to disk and stop on
 * a byte cap or cancellation, and both get their HTTP connections from connection().
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SongRequest
import com.velvonor.player.media.inspect as inspectLink
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * The cookie supplier is called again for each connection, so a new value applies to the next
 * request without rebuilding the client.
 */
class BilibiliClient(private val cookie: () -> String = { "" }) : MusicVideoSource {
    internal val apiMutex = Mutex()
    internal var lastRequest = 0L
    private var signingKey: Pair<Long, String>? = null
    private val signingMutex = Mutex()
    // Redirects are not followed automatically: transfer() handles 3xx itself so it can check each
    // target host, and cover() rejects any 3xx.
    internal fun connection(url: String) = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
        setRequestProperty("User-Agent", BILI_USER_AGENT)
        setRequestProperty("Referer", "https://www.bilibili.com/")
        val host = URI(url).host
        // The cookie goes only to bilibili.com and its subdomains. Carriage returns and newlines
        // are removed so the header value stays on one line.
        if (host == "bilibili.com" || host.endsWith(".bilibili.com"))
            cookie().takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it.replace("\r", "").replace("\n", "")) }
    }
    // signed() holds the key under signingMutex and reuses it while it is under 3,600,000 ms (one
    // hour) old. Otherwise it joins the file-name stems of img_url and sub_url and picks the 32
    // characters that the index table names.
    internal suspend fun signed(query: Map<String, String>): Map<String, String> {
        val key = signingMutex.withLock {
            signingKey?.takeIf { System.currentTimeMillis() - it.first < 3_600_000 }?.second ?: run {
                val nav = json("/x/web-interface/nav").getJSONObject("wbi_img")
                val raw = listOf("img_url", "sub_url").joinToString("") { key ->
                    nav.getString(key).substringAfterLast('/').substringBefore('.')
                }
                // The table's largest index is 58, so a shorter joined string would fail when
                // indexed.
                require(raw.length >= 64) { "无法读取 B 站签名信息" }
                val table = intArrayOf(46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35,
                    27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39, 12, 38, 41, 13)
                table.map { raw[it] }.joinToString("").also { signingKey = System.currentTimeMillis() to it }
            }
        }
        // wts is the current time in seconds. Keys are sorted, and the characters ! ' ( ) * are
        // removed from values. The hash covers these cleaned values, and they are also what is
        // returned. Example: {b=1, a=x!} becomes a=x&b=1&wts=T, and its MD5 with the key appended
        // gives w_rid.
        val signed = (query + ("wts" to (System.currentTimeMillis() / 1000).toString()))
            .toSortedMap().mapValues { (_, value) -> value.filterNot { it in "!'()*" } }
        // The digest is written as lowercase two-digit hex, so w_rid is always 32 characters.
        val rid = MessageDigest.getInstance("MD5").digest((encode(signed) + key).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return signed + ("w_rid" to rid)
    }

    // The link is read by the fuller inspect (InspectLink.kt): a URL or BV number out of shared text, av numbers, b23.tv and ?p=.
    override suspend fun inspect(link: String): BilibiliVideo = withContext(Dispatchers.IO) { inspectLink(link) }
    // search() returns at most 20 videos, sorted by descending score. A missing result array gives
    // an empty list. cid is left at 0 here.
    override suspend fun search(song: SongRequest) = json("/x/web-interface/wbi/search/type", mapOf(
        "search_type" to "video", "keyword" to "${song.title} ${song.artist}", "page" to "1"), true)
        .optJSONArray("result")?.let { rows ->
            (0 until rows.length()).mapNotNull { index ->
                val row = rows.optJSONObject(index) ?: return@mapNotNull null
                // Removes the HTML tags the search API puts around matched words, and unescapes
                // &amp;.
                val title = row.optString("title").replace(Regex("<[^>]*>"), "").replace("&amp;", "&")
                // "3:25" folds to 3*60+25 = 205 and "1:02:03" to 3723. Non-numeric parts count as
                // 0, and more than three parts give 0. A value without a colon is read as a plain
                // integer.
                val duration = row.optString("duration").takeIf { ":" in it }
                    ?.split(":")?.let { parts ->
                        if (parts.size in 2..3) parts.fold(0) { total, part -> total * 60 + (part.toIntOrNull() ?: 0) } else 0
                    }
                    ?: row.optInt("duration")
                // Drops clips from 1 to 59 seconds long. A duration of 0 means unknown and is
                // kept.
                if (duration in 1..59) return@mapNotNull null
                val uploader = row.optString("author")
                val score = candidateScore(song, title, uploader)
                val bvid = row.optString("bvid"); val cover = row.optString("pic")
                    .let { if (it.startsWith("//")) "https:$it" else it.replace("http://", "https://") }
                // Example: candidateScore gives 18 for a title that has the song name and an
                // official-audio tag but not the given artist, so that row is dropped because 18
                // is below 20.
                if (score < 20 || !bvid.matches(Regex("BV[0-9A-Za-z]{10}"))) null
                else score to BilibiliVideo(bvid, 0, title, uploader, cover, duration, 0, row.optLong("mid"))
            }.sortedByDescending { it.first }.take(20).map { it.second }
        }.orEmpty()
    // download() returns destination after the first URL that downloads fully. If every URL fails,
    // it rethrows the last error.
    override suspend fun download(video: BilibiliVideo, destination: Path, onProgress: (ImportProgress) -> Unit): Path = withContext(Dispatchers.IO) {
        val response = json("/x/player/wbi/playurl", mapOf("bvid" to video.bvid, "cid" to video.cid.toString(),
            "fnval" to "4048", "qn" to "80", "fnver" to "0", "fourk" to "1"), true)
        val dash = response.optJSONObject("dash")
        val audio = dash?.optJSONArray("audio")
        // Of the DASH audio streams, the one with the highest bandwidth is used. Its primary URL
        // comes first and its backup URLs follow.
        val bestAudio = (0 until (audio?.length() ?: 0)).mapNotNull { audio?.optJSONObject(it) }
            .maxByOrNull { it.optLong("bandwidth") }
        val progressive = response.optJSONArray("durl")
        val mediaUrls = buildList<String> {
            bestAudio?.let { it.optString("baseUrl", it.optString("base_url")).ifBlank { null }?.let { url -> add(url) }; addAll((0 until (it.optJSONArray("backupUrl")?.length() ?: 0)).map { i -> it.optJSONArray("backupUrl")!!.optString(i) }) }
            // The durl URL is used only when DASH gave no URLs and durl has exactly one segment.
            progressive?.takeIf { isEmpty() && it.length() == 1 }?.let { add(it.getJSONObject(0).getString("url")) }
        }
        require(mediaUrls.isNotEmpty()) { "该视频没有可访问的音轨，可能需要登录或没有开放播放权限" }
        Files.createDirectories(destination.parent)
        var lastError: Exception? = null
        // A failed or cancelled attempt deletes its partial file. Cancellation is rethrown at
        // once, while other errors move on to the next URL.
        mediaUrls.distinct().forEach { attempted ->
            ensureActive()
            try {
                // The cap is 1,073,741,824 bytes (1 GiB). Progress is reported in whole KB, so
                // 1536 bytes shows as 1 KB.
                transfer(attempted.replace("http://", "https://"), destination, 1_073_741_824L) { done, total ->
                    onProgress(ImportProgress("下载音频", video.title, fraction = if (total > 0) done.toFloat() / total else null,
                        detail = "${done / 1024} KB / " +
                            if (total > 0) "${total / 1024} KB" else "未知大小"))
                }
                return@withContext destination
            } catch (cause: CancellationException) {
                Files.deleteIfExists(destination)
                throw cause
            }
            catch (cause: Exception) { lastError = cause; Files.deleteIfExists(destination) }
        }
        throw lastError ?: IllegalStateException("下载失败")
    }
    // The scheme and host are checked on every hop, including redirect targets. The default of 3
    // allows three redirects, and a fourth 3xx fails.
    internal suspend fun transfer(url: String, destination: Path, limit: Long, redirects: Int = 3,
        progress: (Long, Long) -> Unit): Unit = withTimeout(20 * 60_000L) {
        require(URI(url).scheme == "https" && isMediaHost(URI(url).host)) { "不允许的媒体地址" }
        val connection = connection(url)
        try {
            if (connection.responseCode in 300..399) {
                require(redirects > 0) { "B站媒体重定向次数过多" }
                // A relative Location is resolved against the current URL. The finally block still
                // disconnects this hop after the recursive call returns.
                return@withTimeout transfer(URI(url).resolve(connection.getHeaderField("Location")).toString(),
                    destination, limit, redirects - 1, progress)
            }
            require(connection.responseCode in 200..299) { "B站媒体下载失败" }
            // An unknown length becomes -1, so the size check before reading passes, and progress
            // gets -1 as the total.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: -1
            require(total <= limit) { "下载媒体大小超过限制" }
            var written = 0L
            connection.inputStream.use { input -> Files.newOutputStream(destination).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The running count is checked even when the server states a length, because
                    // the stated length might not match the bytes sent.
                    written += count; require(written <= limit) { "下载媒体大小超过限制" }
                    output.write(buffer, 0, count); progress(written, total)
                }
            } }
        } finally { connection.disconnect() }
    }
    override suspend fun cover(url: String, destination: Path) = withContext(Dispatchers.IO) {
        val cleanUrl = if (url.startsWith("//")) "https:$url" else url
        require(URI(cleanUrl).scheme == "https" && isMediaHost(URI(cleanUrl).host)) { "不允许的媒体地址" }; val connection = connection(cleanUrl)
        try {
            require(connection.responseCode in 200..299); destination.parent?.let { Files.createDirectories(it) }
            connection.inputStream.use { input -> Files.newOutputStream(destination).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var total = 0
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer); if (count < 0) break
                    // Stops once more than 2,097,152 bytes (2 MiB) have been read.
                    total += count; require(total <= 2_097_152) { "封面过大" }; output.write(buffer, 0, count) } }
            }
            destination
        } finally { connection.disconnect() }
    }
    companion object {
        const val BILI_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
        /**
         * URLEncoder uses form encoding, so a space becomes +, and signed() hashes that same
         * encoded string.
         */
        internal fun encode(query: Map<String, String>) = query.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        internal fun isPageHost(host: String?) = host == "b23.tv" ||
            host == "bilibili.com" || host?.endsWith(".bilibili.com") == true
        /**
         * A host matches only exactly or through a dot-prefixed suffix, so xbilibili.com does not
         * match bilibili.com.
         */
        internal fun isMediaHost(host: String?) = listOf("bilibili.com", "bilivideo.com",
            "bilivideo.cn", "hdslb.com", "akamaized.net").any { host == it || host?.endsWith(".$it") == true }

        /**
         * "Rain (Live)!" becomes "rainlive". CJK characters count as letters and are kept.
         */
        private fun norm(value: String) = value.lowercase().filter { it.isLetterOrDigit() }
        fun disallowedVersion(title: String): Boolean {
            // 前后不能紧跟字母，避免 cmv/wmv/emv 这类词被判成 MV
            val mvLikeTokens = Regex("(?i)(?<![a-z])(?:m[ /]?v|live|cover|remix|medley|slowed|sped[ -]?up)(?![a-z])|music[ -]?video|official[ -]?video")
            return title.contains(mvLikeTokens) || listOf("演唱会", "现场", "翻唱", "伴奏",
                "混剪", "变速", "合集", "串烧", "循环版", "循环播放", "剧情版", "剪辑版").any(title::contains) }
        /**
         * Example: for the song "Rain" by "Lumen", the title "Lumen - Rain 官方音源" scores 45 for the
         * artist match plus 8 for the tag, which is 53.
         */
        fun candidateScore(song: SongRequest, title: String, uploader: String): Int {
            if (disallowedVersion(title)) return -100
            val video = norm(title); val wanted = norm(song.title); val artist = norm(song.artist)
            // If the normalized song title is empty or missing from the video title, the row
            // scores -100, which search() always filters out.
            if (wanted.isBlank() || !video.contains(wanted)) return -100
            var score = when {
                // The artist counts as found if it appears in the video title or in the uploader's
                // name.
                artist.isNotBlank() && (video.contains(artist) || norm(uploader).contains(artist)) -> 45
                artist.isNotBlank() -> 10
                else -> 25
            }
            if (listOf("官方音源", "录音室", "专辑音轨", "Official Audio", "原版音频").any { title.contains(it, true) }) score += 8
            val allowed = "${song.title} ${song.artist}"
            val variant = listOf(
                "演唱会", "现场", "翻唱", "伴奏", "混剪", "变速", "合集", "串烧"
            ).any { title.contains(it, true) && !allowed.contains(it, true) } ||
                Regex("(?<![a-z])(remix|live|cover)(?![a-z])", RegexOption.IGNORE_CASE)
                    .findAll(title).any { !allowed.contains(it.value, true) }
            if (variant) score -= 80
            return score
        }
    }
}
