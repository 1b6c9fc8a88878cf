package com.velvonor.player.stubs

// Stand-in for the LRCLIB lyrics service (GET https://lrclib.net/api/get), which can't be had here.
// It is an HTTPS proxy on 127.0.0.1: useInThisProcess() points the JVM's https proxy at it and
// trusts its certificate (made by keytool at start, for lrclib.net), so the app's own request for
// lrclib.net arrives here through CONNECT. It answers each request from the records the test has
// put (track and artist name to LRC text): the record, 404 when there is none, or 503 while
// [failures] is above zero.

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject

class LrclibServer : AutoCloseable {
    /** LRC text by "artist - title". */
    val records = ConcurrentHashMap<String, String>()
    val failures = AtomicInteger(0)
    val requests = AtomicInteger(0)
    private val certificate = StandInCertificate("lrclib", "lrclib.net", "dns:lrclib.net")
    private val server = MockWebServer().apply {
        val context = certificate.serverContext()
        useHttps(context.socketFactory, true)
        dispatcher = object : Dispatcher() {
            // Each connection opens with CONNECT lrclib.net:443, after which TLS starts.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return MockResponse()
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                if (url.encodedPath != "/api/get") return MockResponse().setResponseCode(404)
                requests.incrementAndGet()
                if (failures.getAndUpdate { (it - 1).coerceAtLeast(0) } > 0) return MockResponse().setResponseCode(503)
                val title = url.queryParameter("track_name").orEmpty()
                val artist = url.queryParameter("artist_name").orEmpty()
                val lrc = records["$artist - $title"] ?: return MockResponse().setResponseCode(404)
                    .setBody(JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track").toString())
                val plain = lrc.lines().map { it.replace(Regex("""\[[^]]*]"""), "").trim() }.filter(String::isNotEmpty).joinToString("\n")
                return MockResponse().setHeader("Content-Type", "application/json").setBody(
                    JSONObject().put("id", records.keys.indexOf("$artist - $title") + 1).put("trackName", title).put("artistName", artist)
                        .put("albumName", url.queryParameter("album_name").orEmpty()).put("duration", url.queryParameter("duration")?.toIntOrNull() ?: 0)
                        .put("instrumental", false).put("plainLyrics", plain).put("syncedLyrics", lrc).toString(),
                )
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Sends this process's https requests through the stand-in and trusts its certificate. */
    fun useInThisProcess() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(certificate.trustStore())
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }
}
