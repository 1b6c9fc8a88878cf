/*
 * Streams a PCM file to a speech-recognition WebSocket service and turns its final sentence events
 * into timed lyric lines and words. recognize checks the URL and key, opens the socket, and
 * uploads only after the listener completes the shared started deferred. Listener callbacks append
 * results into thread-safe lists and complete or fail started and finished. After the upload a
 * finish command is sent and recognize waits on finished, then prefers lines rebuilt from word
 * timings over raw sentence lines.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.LyricLine
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Each recognize call builds its own client and socket and releases them in its finally block, so
 * nothing is kept between calls.
 */
class ParaformerLyricsClient : SpeechLyricsTransport {
    override suspend fun recognize(
        key: String,
        url: String,
        pcm: Path,
        onProgress: (ImportProgress) -> Unit,
    ): SpeechRecognition = coroutineScope {
        val uri = URI(url)
        // The key is carried only in the Authorization header, so the URL must be wss, have a
        // host, and have no user info or query.
        require(uri.scheme == "wss" && uri.userInfo == null && uri.rawQuery == null && uri.host != null) { "语音接口必须是无凭据参数的 WSS 地址" }
        require(key.isNotBlank()) { "请在设置中配置百炼语音 Key，或配置千问 Key" }
        // With redirects off, a redirect response is not followed, so the Authorization header
        // goes only to the given host.
        val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build()
        // Any error completes both deferreds exceptionally, so whichever await is pending throws.
        val started = CompletableDeferred<Unit>(); val finished = CompletableDeferred<Unit>()
        // The listener appends on OkHttp's thread while the coroutine reads later, hence
        // concurrent lists.
        val lines = CopyOnWriteArrayList<LyricLine>(); val words = CopyOnWriteArrayList<SpeechWord>()
        // The same task id ties the run-task and finish-task commands together.
        val taskId = UUID.randomUUID().toString()
        val socket = client.newWebSocket(Request.Builder().url(url).header("Authorization", "Bearer $key").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // command leaves an empty payload.input, and apply adds the task settings to that
                // payload before sending.
                webSocket.send(command(taskId, "run-task").apply {
                    getJSONObject("payload")
                        .put("task_group", "audio").put("task", "asr").put("function", "recognition").put("model", "paraformer-realtime-v2")
                        .put("parameters", JSONObject().put("format", "pcm").put("sample_rate", 16_000).put("semantic_punctuation_enabled", false)
                            .put("max_sentence_silence", 500).put("inverse_text_normalization_enabled", false).put("heartbeat", true))
                }.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    require(text.length <= 2_000_000) { "语音响应过大" }
                    val event = JSONObject(text); val header = event.getJSONObject("header")
                    when (header.optString("event")) {
                        "task-started" -> started.complete(Unit)
                        "result-generated" -> parseSentence(event)?.let { (line, parsedWords) -> lines += line; words += parsedWords }
                        "task-finished" -> finished.complete(Unit)
                        "task-failed" -> throw IllegalStateException("语音识别失败：${header.optString("error_code").replace(key, "***").take(80)}")
                    }
                } catch (e: Exception) { started.completeExceptionally(e); finished.completeExceptionally(e); webSocket.cancel() }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val error = IllegalStateException(response?.let { "语音连接失败 HTTP ${it.code}" } ?: "语音连接中断，请检查网络和接口配置")
                started.completeExceptionally(error); finished.completeExceptionally(error)
            }
            // A close before task-finished counts as an error; after it the close is ignored.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (!finished.isCompleted) finished.completeExceptionally(IllegalStateException("语音连接提前关闭（$code）")) }
        })
        try {
            // No audio is sent until the task starts within 20 s; a timeout throws, and finally
            // closes the socket.
            withTimeout(20_000) { started.await() }
            // 57_600_000 bytes is 1800 blocks of 32_000, the block size used for the counts below.
            val total = Files.size(pcm); require(total in 1..57_600_000) { "音频超过 30 分钟或为空" }
            withContext(Dispatchers.IO) {
                Files.newInputStream(pcm).use { input ->
                    val buffer = ByteArray(3200); var sent = 0L
                    while (true) {
                        // A failed finished rethrows here and ends the upload; a successful one
                        // lets the loop continue.
                        ensureActive(); if (finished.isCompleted) finished.await()
                        val read = input.read(buffer); if (read < 0) break
                        // send returns false once the socket is closing or its queue is full.
                        check(socket.send(buffer.toByteString(0, read))) { "语音上传连接已关闭" }
                        sent += read
                        // For a 100_000-byte file after three chunks, sent is 9_600: count 0 of
                        // (100_000 + 31_999) / 32_000 = 4, fraction 0.096.
                        onProgress(ImportProgress("识别人声与时间轴", "", (sent / 32_000).toInt(), ((total + 31_999) / 32_000).toInt(), sent.toFloat() / total, "上传音频并接收识别结果"))
                        // 3200 bytes every 100 ms paces the upload at about 32_000 bytes per
                        // second.
                        delay(100)
                    }
                }
            }
            socket.send(command(taskId, "finish-task").toString())
            onProgress(ImportProgress("等待语音识别完成"))
            withTimeout(120_000) { finished.await() }
            // If word alignment yields no lines, the raw sentence lines are used.
            val aligned = AudioLyricAlignment.fromWords(words.sortedBy { it.beginMs })
            // distinctBy keeps the first line for each timestamp.
            val finalLines = (aligned.ifEmpty { lines.toList() }).distinctBy { it.timestampMs }.sortedBy { it.timestampMs }
            // Null timestamps count as 0, so at least one line must start after 0 ms.
            require(finalLines.any { (it.timestampMs ?: 0L) > 0L }) { "未识别出可用的人声时间轴，原歌词已保留" }
            // The file size is read again and rounded up to 32_000-byte blocks, for example
            // 100_000 bytes gives 4.
            SpeechRecognition(finalLines, words.sortedBy { it.beginMs }, ((Files.size(pcm) + 31_999) / 32_000).toInt())
        } finally { socket.cancel(); client.connectionPool.evictAll(); client.dispatcher.executorService.shutdown() }
    }

    private fun command(taskId: String, action: String) = JSONObject()
        .put("header", JSONObject().put("action", action).put("task_id", taskId).put("streaming", "duplex"))
        .put("payload", JSONObject().put("input", JSONObject()))

    companion object {
        // Returns null for events without a sentence, non-final or heartbeat sentences, blank text
        // or a missing begin_time.
        internal fun parseSentence(event: JSONObject): Pair<LyricLine, List<SpeechWord>>? {
            val sentence = event.optJSONObject("payload")
                ?.optJSONObject("output")
                ?.optJSONObject("sentence")
                ?: return null
            if (!sentence.optBoolean("sentence_end") || sentence.optBoolean("heartbeat")) return null
            val text = sentence.optString("text").trim()
            val begin = sentence.optLong("begin_time", -1L)
            if (text.isBlank() || begin < 0L) return null
            val wordsJson = sentence.optJSONArray("words")
            val parsedWords = wordsJson?.let { array -> (0 until array.length()).mapNotNull { index ->
                val value = array.optJSONObject(index) ?: return@mapNotNull null
                val wordStart = value.optLong("begin_time", -1L)
                val wordEnd = value.optLong("end_time", -1L)
                if (wordStart < 0L || wordEnd < wordStart || value.optString("text").isBlank()) return@mapNotNull null
                // optString gives an empty string when punctuation is missing, so "hi" with ","
                // becomes "hi," and without it stays "hi".
                SpeechWord(value.getString("text") + value.optString("punctuation"), wordStart, wordEnd)
            } }.orEmpty()
            return LyricLine(begin, text) to parsedWords
        }
    }
}
