/*
 * Runs album-cover matching end to end in the launched app. Two WAV tracks are imported while the
 * platform is stopped. After restart, reflection swaps the assistant's cover repository for one
 * with a single catalogue lookup, which records each asked title and points at a local HTTP
 * server. The UI then matches one cover, replaces it with a picked image, and matches the rest in
 * bulk. The final checks show that the custom cover survives the bulk pass and that titles were
 * asked in order.
 */
package com.velvonor.player.enrich

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.VideoImportRequest
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Album covers for library tracks, from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlbumCoverRepositoryTest : PlatformFixture() {
    override val launchApp = true

    /**
     * Bytes wrap every 256, so index 300 becomes 44 and the 512 bytes hold the signed 0..255
     * pattern twice.
     */
    private val image = ByteArray(512) { it.toByte() }
    /**
     * Port 0 lets the system choose a free port, which is read back through server.address.port.
     * The single context answers every request with 200 and the whole image.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/cover.jpg") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { out -> out.write(image) } }
        start()
    }

    @After fun stop() = server.stop(0)

    /**
     * Reloads the library on each call and reads the named track's artwork file, giving null while
     * it has no cover. single throws unless exactly one track has that title.
     */
    private fun artwork(title: String) = start { services.loadLibrary() }.get().single { it.title == title }.artworkPath?.let { File(it).readBytes() }

    @Test
    fun matchesACoverSetsACustomOneAndMatchesMissingCovers() {
        // Two tracks in the library when the app starts.
        activityController.pause().stop().destroy()
        // Importing while the platform is stopped means both tracks are already in the library
        // when startPlatform brings the app back.
        stopPlatform()
        listOf("晨光", "夜航").forEach { title ->
            start { AndroidMusicAccess(context).importAudio(wav(File(context.cacheDir, "$title.wav"), hz = if (title == "晨光") 440.0 else 660.0).toPath(), VideoImportRequest("", title, "Tester", "Fixtures"), null) }.get()
        }
        startPlatform()
        val assistant = services.musicAssistant as JvmMusicAssistant
        val asked = mutableListOf<String>()
        // The catalogue is passed in; the image is fetched from this machine by the enricher's own download.
        JvmMusicAssistant::class.java.getDeclaredField("covers").apply { isAccessible = true }.set(assistant, AlbumCoverRepository(assistant.store, listOf({ song: SongRequest ->
            asked += song.title
            MetadataEnricher.OnlineSearchResult(song.title, "Tester", "Album", "http://127.0.0.1:${server.address.port}/cover.jpg", "test")
        })))

        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        Screen.click("歌曲")
        // The player runs ahead of the test's clock, so the queue's last track is tapped: it stays the current one.
        Screen.click("夜航")
        until { "打开正在播放详情与歌词" in Screen.texts() }
        Screen.click("打开正在播放详情与歌词")
        Screen.click("封面")
        Screen.click("匹配专辑封面")
        until { artwork("夜航") != null }
        assertArrayEquals(image, artwork("夜航"))

        val custom = ByteArray(64) { (it * 3).toByte() }
        Screen.click("自定义封面")
        answerPicker(Uri.fromFile(File(context.cacheDir, "custom.png").apply { writeBytes(custom) }))
        until { artwork("夜航")?.contentEquals(custom) == true }

        start { assistant.matchMissingCovers() }.get()
        assertArrayEquals(image, artwork("晨光"))
        assertArrayEquals(custom, artwork("夜航"))
        // 夜航 is asked once by the single-track match, and the bulk pass asks only for 晨光, so a
        // track that already has a cover is not looked up again.
        assertEquals(listOf("夜航", "晨光"), asked)
    }
}
