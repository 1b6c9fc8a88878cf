package com.velvonor.player.stubs

// Stand-in for the realtime speech recognition websocket (paraformer-realtime-v2 run-task protocol),
// which can't be had here. It serves wss on 127.0.0.1 with a self-signed certificate made by keytool
// at start (trustInThisProcess() makes OkHttp and the JVM trust it until close), checks the bearer key, answers
// run-task with task-started, takes the 16 kHz mono s16le audio frames, and on finish-task sends
// one result-generated sentence per non-silent stretch of that audio (its word is the note nearest
// the stretch's pitch, with the stretch's times), then task-finished.

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class SpeechRecognitionServer(private val apiKey: String) : AutoCloseable {
    private val certificate = StandInCertificate("speech", "127.0.0.1", "ip:127.0.0.1")
    /** Bytes of audio each finished task received. */
    val receivedAudio = mutableListOf<Int>()
    private val server = MockWebServer().apply {
        val context = certificate.serverContext()
        useHttps(context.socketFactory, false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Authorization") != "Bearer $apiKey") MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(Task())
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url get() = "wss://127.0.0.1:${server.port}/api-ws/v1/inference"

    /** Makes the default trust managers in this process (OkHttp's among them) trust only this server's certificate. */
    fun trustInThisProcess() {
        val store = File.createTempFile("speech-trust", ".p12").apply { deleteOnExit() }
        certificate.trustStore()
            .store(store.outputStream(), certificate.password)
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(certificate.password))
    }

    private inner class Task : WebSocketListener() {
        private val audio = ByteArrayOutputStream()
        private var taskId = ""

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(audio) { audio.write(bytes.toByteArray()) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val header = JSONObject(text).getJSONObject("header")
            when (header.optString("action")) {
                "run-task" -> {
                    taskId = header.getString("task_id")
                    val payload = JSONObject(text).getJSONObject("payload")
                    val parameters = payload.getJSONObject("parameters")
                    if (payload.optString("model") != "paraformer-realtime-v2" || parameters.optString("format") != "pcm" || parameters.optInt("sample_rate") != 16_000) {
                        webSocket.send(event("task-failed").apply { getJSONObject("header").put("error_code", "InvalidParameter") }.toString())
                    } else {
                        webSocket.send(event("task-started").toString())
                    }
                }
                "finish-task" -> {
                    val pcm = synchronized(audio) { audio.toByteArray() }
                    receivedAudio += pcm.size
                    segments(pcm).forEach { (begin, end, word) ->
                        val sentence = JSONObject().put("begin_time", begin).put("end_time", end).put("text", "$word.")
                            .put("sentence_end", true)
                            .put("words", JSONArray().put(JSONObject().put("begin_time", begin).put("end_time", end).put("text", word).put("punctuation", ".")))
                        webSocket.send(event("result-generated").put("payload", JSONObject().put("output", JSONObject().put("sentence", sentence))).toString())
                    }
                    webSocket.send(event("task-finished").toString())
                }
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit

        private fun event(name: String) = JSONObject()
            .put("header", JSONObject().put("event", name).put("task_id", taskId))
            .put("payload", JSONObject())
    }

    /** Non-silent stretches of 16 kHz mono s16le audio in 20 ms frames: begin ms, end ms, nearest note of their pitch. */
    private fun segments(pcm: ByteArray): List<Triple<Long, Long, String>> {
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { buffer -> ShortArray(buffer.remaining()).also(buffer::get) }
        val frame = 320
        val loud = (0 until samples.size / frame).map { index ->
            val slice = samples.copyOfRange(index * frame, index * frame + frame)
            sqrt(slice.sumOf { it.toDouble() * it } / frame) > 500
        }
        val found = mutableListOf<Triple<Long, Long, String>>()
        var start = -1
        for (index in 0..loud.size) {
            val on = loud.getOrElse(index) { false }
            if (on && start < 0) start = index
            if (!on && start >= 0) {
                // Stretches shorter than 100 ms are taken as clicks.
                if (index - start >= 5) {
                    val slice = samples.copyOfRange(start * frame, index * frame)
                    val crossings = slice.toList().zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
                    val hertz = crossings / 2.0 / (slice.size / 16_000.0)
                    found += Triple(start * 20L, index * 20L, note(hertz))
                }
                start = -1
            }
        }
        return found
    }

    private fun note(hertz: Double): String {
        val names = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        val midi = (69 + 12 * ln(hertz / 440.0) / ln(2.0)).roundToInt()
        return names[Math.floorMod(midi, 12)] + (midi / 12 - 1)
    }

    override fun close() {
        listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword").forEach(System::clearProperty)
        server.shutdown()
    }
}
