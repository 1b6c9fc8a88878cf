package com.velvonor.player.stubs

// Stand-in for an OpenAI-compatible chat server (POST <base>/chat/completions), which can't be had
// here. It serves HTTPS on 127.0.0.1 with a self-signed certificate that keytool makes at start, and
// builds every reply from the request it gets: it answers the user's last message, returns a tool
// call when the request offers that tool and the message asks for it, answers from the tool
// results that come back, and reads the text of the PNG images it is sent (see pngText). Tests
// point the AI connection at baseUrl and trust the certificate.

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsServer(private val apiKey: String, @Volatile var delayMillis: Long = 0) : AutoCloseable {
    val requests = CopyOnWriteArrayList<JSONObject>()
    private val certificate = StandInCertificate("chat", "127.0.0.1", "ip:127.0.0.1")
    private val workers = Executors.newCachedThreadPool { Thread(it, "chat-server").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val context = certificate.serverContext()
        httpsConfigurator = HttpsConfigurator(context)
        executor = workers
        createContext("/v1/chat/completions") { exchange ->
            val (status, body) = try {
                val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
                requests += request
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
                    401 to JSONObject().put("error", JSONObject().put("message", "Incorrect API key provided"))
                } else {
                    Thread.sleep(delayMillis)
                    200 to reply(request)
                }
            } catch (error: Exception) {
                400 to JSONObject().put("error", JSONObject().put("message", error.message.orEmpty()))
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            runCatching {
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        start()
    }

    val baseUrl get() = "https://127.0.0.1:${server.address.port}/v1"

    /** Makes HttpsURLConnection in this process trust the server's certificate. */
    fun trustInThisProcess() {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(certificate.trustStore())
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    private fun reply(request: JSONObject): JSONObject {
        val messages = request.getJSONArray("messages")
        val all = (0 until messages.length()).map(messages::getJSONObject)
        val lastUser = all.indexOfLast { it.optString("role") == "user" }
        val question = all.getOrNull(lastUser)?.let(::text).orEmpty()
        val toolResults = all.drop(lastUser + 1).filter { it.optString("role") == "tool" }
        val offered = request.optJSONArray("tools")?.let { tools -> (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function") } }.orEmpty()
        val wanted = offered.filter { question.contains(it.getString("name")) }.maxByOrNull { it.getString("name").length }
        val message = JSONObject().put("role", "assistant")
        when {
            wanted != null && toolResults.isEmpty() -> {
                val name = wanted.getString("name")
                val after = question.substringAfter(name)
                val arguments = Regex("\\{.*}").find(after)?.value?.let(::JSONObject) ?: JSONObject().also { args ->
                    wanted.optJSONObject("parameters")?.optJSONArray("required")?.optString(0)?.takeIf(String::isNotBlank)
                        ?.let { args.put(it, after.trim()) }
                }
                message.put("content", JSONObject.NULL).put("tool_calls", JSONArray().put(JSONObject().put("id", "call-${requests.size}")
                    .put("type", "function").put("function", JSONObject().put("name", name).put("arguments", arguments.toString()))))
            }
            toolResults.isNotEmpty() -> message.put("content", "已根据工具结果回答：" + toolResults.joinToString("；") { it.optString("content").take(200) })
            // A JSON array of lines (a translation request) comes back line for line in the target language.
            question.trim().startsWith("[") -> {
                val lines = JSONArray(question)
                val language = all.firstOrNull { it.optString("role") == "system" }?.let(::text)
                    ?.let { Regex("译为(.+?)，").find(it)?.groupValues?.get(1) } ?: "译文"
                message.put("content", JSONArray((0 until lines.length()).map { lines.getString(it).let { line -> if (line.isBlank()) "" else "〔$language〕$line" } }).toString())
            }
            // Screenshots are read as a vision model would read them: the lines a PNG shows travel in its iTXt
            // chunks. A playlist screenshot's first line is the playlist's name, each other line "title - artist".
            images(all.getOrNull(lastUser)).isNotEmpty() -> {
                val lines = images(all[lastUser]).flatMap(::pngText)
                val songs = lines.drop(1).map { line -> line.split(" - ").let { JSONObject().put("title", it[0]).put("artist", it.getOrElse(1) { "" }).put("album", "") } }
                message.put("content", JSONArray().put(JSONObject().put("name", lines.firstOrNull().orEmpty()).put("songs", JSONArray(songs))).toString())
            }
            else -> message.put("content", "收到：$question")
        }
        val promptTokens = messages.toString().length / 4
        val completionTokens = message.toString().length / 4
        return JSONObject().put("id", "chat-${requests.size}").put("object", "chat.completion").put("model", request.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", if (message.has("tool_calls")) "tool_calls" else "stop")))
            .put("usage", JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens).put("total_tokens", promptTokens + completionTokens))
    }

    private fun text(message: JSONObject): String = when (val content = message.opt("content")) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text") }.joinToString("\n")
        else -> ""
    }

    /** The images of a message's content, decoded from their data URLs. */
    private fun images(message: JSONObject?): List<ByteArray> = (message?.opt("content") as? JSONArray)?.let { content ->
        (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optJSONObject("image_url")?.optString("url") }
            .map { Base64.getDecoder().decode(it.substringAfter("base64,")) }
    }.orEmpty()

    /** The text of a PNG's iTXt chunks (keyword, flags, language and translated keyword, each ended by a zero byte, then UTF-8 text). */
    private fun pngText(png: ByteArray): List<String> {
        check(png.copyOf(8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) { "image is not a PNG" }
        val data = ByteBuffer.wrap(png, 8, png.size - 8)
        val lines = mutableListOf<String>()
        while (data.remaining() >= 12) {
            val body = ByteArray(data.int)
            val type = ByteArray(4).also { data.get(it) }.decodeToString()
            data.get(body)
            data.int
            if (type == "iTXt") lines += body.decodeToString().split(Char(0)).last()
        }
        return lines
    }

    override fun close() {
        server.stop(0)
        workers.shutdownNow()
    }
}
