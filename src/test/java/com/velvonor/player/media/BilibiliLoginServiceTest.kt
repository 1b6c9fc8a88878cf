/*
 * Covers Bilibili QR login and video-audio import in the launched app. Each test either swaps the
 * assistant's login service or video source by reflection, or routes HTTPS through a local
 * MockWebServer proxy. It then walks pages under the 工具 tab with Screen and checks the stored
 * cookie or the imported track. The login test serves poll codes in order and records the cookie
 * sent on the cross-domain hop. The import tests check the inspected links, the typed artist, the
 * MIME type and the cover bytes.
 */
package com.velvonor.player.media

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SongRequest
import com.velvonor.player.stubs.StandInCertificate
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Bilibili login and video import, from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class BilibiliLoginServiceTest : PlatformFixture() {
    override val launchApp = true

    /**
     * Cast to JvmMusicAssistant because the fields that replace overwrites are declared there.
     */
    private val assistant get() = services.musicAssistant as JvmMusicAssistant

    /**
     * Overwrites a private field on the live assistant. It must run before the UI reaches the
     * feature that uses the field.
     */
    private fun replace(field: String, value: Any) =
        JvmMusicAssistant::class.java.getDeclaredField(field).apply { isAccessible = true }.set(assistant, value)

    /**
     * Dismisses the 稍后 prompt first, since the tabs are reached only after it.
     */
    private fun open(page: String) {
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        Screen.click("工具")
        Screen.click(page)
    }

    @Test
    fun showsQrCodeAndTakesConfirmedLogin() {
        // One code is served per poll, in order; 0 ends polling and brings cookies and a
        // cross-domain URL. A fourth poll would make removeFirst throw.
        val polls = ArrayDeque(listOf(86101, 86090, 0))
        val sentCookies = mutableListOf<String?>()
        // The login service takes its HTTP client from outside; this one answers as the login server does.
        replace("login", BilibiliLoginService { url, headers ->
            when {
                url.endsWith("/qrcode/generate") -> BilibiliLoginService.HttpResponse(200, emptyMap(),
                    """{"code":0,"data":{"url":"https://passport.bilibili.com/h5-app/passport/login/scan?qrcode_key=k1","qrcode_key":"k1"}}""")
                url.endsWith("/qrcode/poll?qrcode_key=k1") -> {
                    val code = polls.removeFirst()
                    BilibiliLoginService.HttpResponse(200,
                        if (code == 0) mapOf("Set-Cookie" to listOf("SESSDATA=s1; Path=/", "bili_jct=j1; HttpOnly")) else emptyMap(),
                        """{"code":0,"data":{"code":$code,"url":"${if (code == 0) "https://passport.biligame.com/crossDomain?x=1" else ""}"}}""")
                }
                url.startsWith("https://passport.biligame.com/crossDomain") -> {
                    // Records the Cookie header of the hop. The check expects the poll's
                    // name=value pairs joined, with Path and HttpOnly dropped.
                    sentCookies += headers["Cookie"]
                    // The 302 uses a lowercase set-cookie name. Its SESSDATA=s2 replaces s1 and
                    // DedeUserID is added, giving SESSDATA=s2; bili_jct=j1; DedeUserID=42.
                    BilibiliLoginService.HttpResponse(302, mapOf("set-cookie" to listOf("DedeUserID=42; Path=/", "SESSDATA=s2")), "")
                }
                else -> error(url)
            }
        })
        open("设置")
        Screen.click("扫码登录")
        until { "请使用哔哩哔哩手机客户端扫码" in Screen.texts() }
        until { "已扫码，请在手机端确认登录" in Screen.texts() }
        until { "哔哩哔哩扫码登录" !in Screen.texts() }
        assertEquals(listOf<String?>("SESSDATA=s1; bili_jct=j1"), sentCookies)
        assertEquals("SESSDATA=s2; bili_jct=j1; DedeUserID=42", start { assistant.settings() }.get().bilibiliCookie)
        // Logging out: 清除 Cookie leaves none in the settings, where the vault sealed it.
        val sealed = { JSONObject(File(context.filesDir, "music-assistant/music-assistant.json").readText()).getJSONObject("settings").getString("bilibiliCookie") }
        // The stored cookie carries the vault1: prefix instead of its plain value.
        assertTrue(sealed().startsWith("vault1:"))
        Screen.click("清除 Cookie")
        // Clearing leaves an empty string in the file and removes the button.
        until { sealed() == "" && "清除 Cookie" !in Screen.texts() }
    }

    @Test
    fun inspectsAVideoLinkAndImportsItsAudioWithACustomCover() {
        val audio = wav(File(context.cacheDir, "video-audio.wav"))
        val links = mutableListOf<String>()
        // Stands where Bilibili's API would answer: the video behind the link and its audio stream.
        replace("bilibili", object : MusicVideoSource {
            override suspend fun search(song: SongRequest) = emptyList<BilibiliVideo>()
            // Records every link passed in. After the import, the same link must have been
            // inspected twice.
            override suspend fun inspect(link: String) = BilibiliVideo("BV1x", 1, "夜航 官方MV", "UP", "", 1).also { links += link }
            override suspend fun download(video: BilibiliVideo, destination: Path, onProgress: (ImportProgress) -> Unit): Path =
                Files.copy(audio.toPath(), destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            // Returning no cover leaves the picked image as the only artwork source.
            override suspend fun cover(url: String, destination: Path): Path? = null
        })
        open("导入音乐")
        Screen.click("从 B 站视频导入音频")
        Screen.type("视频链接 / BV 号（支持分 P）", "https://www.bilibili.com/video/BV1x")
        Screen.click("读取视频信息")
        until { links.isNotEmpty() }
        // The song name comes from the video's title; the artist is typed.
        Screen.type("歌手", "Tester")
        val image = ByteArray(64) { it.toByte() }
        Screen.click("自定义封面")
        answerPicker(Uri.fromFile(File(context.cacheDir, "cover.png").apply { writeBytes(image) }))
        // The picked image is copied to a file the import reads.
        until { File(context.cacheDir, "chosen-cover").length() == 64L }
        idle(100)
        Screen.click("下载并入库")
        until { "从 B 站导入音频" !in Screen.texts() }
        val track = start { services.loadLibrary() }.get().single { it.title == "夜航 官方MV" }
        assertEquals(listOf("https://www.bilibili.com/video/BV1x", "https://www.bilibili.com/video/BV1x"), links)
        assertEquals("Tester", track.artist)
        assertEquals("audio/mpeg", track.mimeType)
        assertArrayEquals(image, File(track.artworkPath!!).readBytes())
    }

    @Test
    fun aBareBvNumberImportsTheVideoWithItsOwnCover() {
        // Values wrap modulo 256, so index 40 gives 280, stored as 24.
        val image = ByteArray(300) { (it * 7).toByte() }
        val audio = wav(File(context.cacheDir, "bv-audio.wav")).readBytes()
        // Bilibili's API, image and media hosts: an https proxy on this machine with a keytool certificate for them.
        val certificate = StandInCertificate("bilibili", "api.bilibili.com", "dns:api.bilibili.com,dns:i0.hdslb.com,dns:upos.bilivideo.com")
        val server = MockWebServer().apply {
            // The second argument true makes the server act as a tunnelling proxy, so HTTPS
            // clients first send CONNECT to it.
            useHttps(certificate.serverContext().socketFactory, true)
            dispatcher = object : Dispatcher() {
                // Each CONNECT is answered with a response that switches the socket to TLS
                // afterwards. The tunnelled request is then read over TLS using the certificate.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                // Routing is by path alone, because every host arrives through the same proxy.
                // JSON payloads are wrapped as {"code":0,"data":…}, the image and audio paths
                // return raw bytes, and unknown paths get an empty 200.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                    "/x/web-interface/view" -> """{"bvid":"BV1xx411c7mD","title":"夜航","pic":"http://i0.hdslb.com/c.jpg","pages":[{"cid":7,"part":"夜航","duration":1}]}"""
                    "/x/web-interface/nav" -> """{"wbi_img":{"img_url":"https://i0.hdslb.com/${"a".repeat(32)}.png","sub_url":"https://i0.hdslb.com/${"b".repeat(32)}.png"}}"""
                    "/x/player/wbi/playurl" -> """{"dash":{"audio":[{"baseUrl":"https://upos.bilivideo.com/a.m4s","bandwidth":1}]}}"""
                    "/c.jpg" -> return MockResponse().setBody(Buffer().write(image))
                    "/a.m4s" -> return MockResponse().setBody(Buffer().write(audio))
                    else -> return MockResponse()
                }.let { MockResponse().setBody("""{"code":0,"data":$it}""") }
            }
            // Port 0 picks a free port, which the proxy properties below then read.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        // Saved so the finally block can restore the process-wide default.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // These properties send every https connection in the process to the local proxy until
        // finally clears them.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(certificate.trustStore()) }
        // Default HttpsURLConnection sockets now trust only the certificate's trust store.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        try {
            open("导入音乐")
            Screen.click("从 B 站视频导入音频")
            Screen.type("视频链接 / BV 号（支持分 P）", "BV1xx411c7mD")
            Screen.click("读取视频信息")
            // The song name comes from the video's title.
            until { Screen.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "夜航" } }
            Screen.click("下载并入库")
            until(timeoutMs = 60_000) { "从 B 站导入音频" !in Screen.texts() }
            val track = start { services.loadLibrary() }.get().single { it.title == "夜航" }
            // The cover must equal the bytes served at /c.jpg, the path in the video's pic field.
            assertArrayEquals(image, File(track.artworkPath!!).readBytes())
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            server.shutdown()
        }
    }
}
