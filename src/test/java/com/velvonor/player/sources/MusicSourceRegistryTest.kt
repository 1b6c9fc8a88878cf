/*
 * Drives the running app under Robolectric through music-source install, toggle, removal, restore,
 * online search, preview, download and release. A local HttpServer serves a MusicFree-style
 * script, a search answer that echoes the query, and FLAC audio. The script's search calls back to
 * that server and sets each song's album to the crypto-js MD5 of the query. The app's own source
 * network refuses local addresses, so useLocalNetwork swaps the assistant's registry by reflection
 * for one whose client resolves only localhost. The server is stopped after each test.
 */
package com.velvonor.player.sources

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.Playlist
import java.io.File
import java.net.InetSocketAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Music sources, online search and downloads, from the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MusicSourceRegistryTest : PlatformFixture() {
    override val launchApp = true

    /**
     * Built lazily, on the first /audio.flac request, from a FLAC file the fixture writes into the
     * cache directory.
     */
    private val audio by lazy { flac(File(context.cacheDir, "served.flac"), "served").readBytes() }
    /**
     * Binding to port 0 lets the system pick a free port, which url reads back. The server starts
     * at construction, so it answers before any test runs.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/source.js" -> script.toByteArray()
                // The script's search request arrives here with its query.
                "/search" -> """{"songs":[{"id":"7","title":"${exchange.requestURI.query.substringAfter("q=")}","artist":"Local","duration":201}]}""".toByteArray()
                "/audio.flac" -> audio
                else -> ByteArray(0)
            }
            // Unknown paths get an empty body and a 404.
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong().coerceAtLeast(1))
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Field order matters here. url reads server.address, and script reads url, so moving either
     * above server would read an uninitialised property.
     */
    private val url = "http://localhost:${server.address.port}"
    /**
     * The registry reads platform and version from the module. search returns isEnd with the
     * mapped songs, and getMediaSource always points at the served FLAC.
     */
    private val script: String = """
        module.exports = {
          platform: "Local test", version: "2",
          async search(query, page, type) {
            const r = await axios.get("$url/search", { params: { q: query } });
            // The bundled crypto-js is loaded for scripts that require it.
            const md5 = require("crypto-js").MD5(query).toString();
            return { isEnd: true, data: r.data.songs.map(s => Object.assign(s, { album: md5 })) };
          },
          async getMediaSource(song, quality) { return { url: "$url/audio.flac" }; },
        };
    """.trimIndent()

    /**
     * A delay of zero releases the port at once between tests.
     */
    @After fun stop() = server.stop(0)

    private val assistant get() = services.musicAssistant as JvmMusicAssistant

    /** The sources' network with a client that may reach this machine's test server (the app's own refuses it). */
    private fun useLocalNetwork() {
        // Replaces the assistant's private sources field with a new registry. It keeps the old
        // store but uses a client whose DNS resolves only localhost, so the built-in sources'
        // hosts fail at once with UnknownHostException.
        JvmMusicAssistant::class.java.getDeclaredField("sources").apply { isAccessible = true }
            .set(assistant, MusicSourceRegistry(assistant.sources.store, PublicSourceNetwork(OkHttpClient.Builder().dns(object : Dns {
                // The built-in sources' hosts are not looked up.
                override fun lookup(hostname: String) = if (hostname == "localhost") Dns.SYSTEM.lookup(hostname) else throw UnknownHostException(hostname)
            }).build())))
    }

    /**
     * Waits for the welcome dialog's 稍后 button and dismisses it before navigating through 工具 to
     * the named page.
     */
    private fun open(page: String) {
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        Screen.click("工具")
        Screen.click(page)
    }

    /**
     * Writes the text into a cache file and answers the picker that 导入文件 opened with that file's
     * URI.
     */
    private fun pickFile(name: String, text: String) {
        Screen.click("导入文件")
        answerPicker(Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) }))
    }

    /**
     * Throws NoSuchElementException when no source has that name, so a missing import fails the
     * test.
     */
    private fun source(name: String) = assistant.state.value.sources.first { it.name == name }

    @Test
    fun installsFromUrlAndFileTogglesRemovesAndRestoresBuiltins() {
        open("歌源")
        // The built-in sources are listed from the first start.
        until { "Internet Archive" in Screen.texts() }
        assertEquals(listOf("网易云音乐", "酷我音乐", "酷狗音乐", "QQ 音乐", "Internet Archive"), assistant.state.value.sources.map { it.name })
        Screen.type("歌源配置链接", "$url/source.js")
        Screen.click("从链接导入")
        // The app's own network refuses this machine's addresses.
        until { "歌源只允许访问公网地址" in Screen.texts() }
        // The swap happens only after the refusal is seen, so the same button then succeeds and
        // the script reports version 2.
        useLocalNetwork()
        Screen.click("从链接导入")
        until { "已导入 1 个歌源" in Screen.texts() }
        assertEquals("2", source("Local test").version)

        pickFile("file-source.js", script.replace("Local test", "File test"))
        until { "已导入 File test" in Screen.texts() }
        // A script without a platform is not a source.
        pickFile("not-a-source.js", "module.exports = { search() { return [] } };")
        until { "脚本不是有效的 MusicFree 歌源" in Screen.texts() }

        Screen.clickNear("Local test", null)
        until { !source("Local test").enabled }
        // start runs the search away from the main thread. None of the results may carry the
        // disabled source's id.
        assertTrue(start { assistant.searchSources("abc") }.get().none { it.sourceId == source("Local test").id })
        Screen.clickNear("Local test", null)
        until { source("Local test").enabled }

        Screen.clickNear("File test", "移除")
        until { "File test" !in Screen.texts() }
        assertTrue(assistant.state.value.sources.none { it.name == "File test" })

        // Restoring brings back all five built-ins and keeps the imported Local test, which stays
        // first in the list.
        Screen.click("更新全部")
        until { "已恢复并载入 5 个内置歌源" in Screen.texts() }
        assertEquals(listOf("Local test", "网易云音乐", "酷我音乐", "酷狗音乐", "QQ 音乐", "Internet Archive"), assistant.state.value.sources.map { it.name })
    }

    @Test
    fun searchesOnlinePreviewsImportsIntoAPlaylistAndReleasesTheDownload() {
        // A playlist to import into, read by the app when it starts.
        activityController.pause().stop().destroy()
        stopPlatform()
        start { services.savePlaylists(listOf(Playlist("p1", "通勤", "", emptyList(), 1))) }.get()
        startPlatform()
        useLocalNetwork()
        // The built-in sources are installed at the start: the test's source comes after them.
        until { assistant.state.value.sources.isNotEmpty() }
        start { assistant.installSource(script) }.get()

        open("歌源")
        Screen.click("在线发现")
        Screen.type("搜索歌名、歌手或专辑", "abc")
        Screen.click("搜索在线歌曲")
        // The expected line is the artist Local with the album the script derived as the MD5 of
        // abc. abc itself shows as the title because the server echoes the q parameter.
        until { "Local · 900150983cd24fb0d6963f7d28e17f72" in Screen.texts() }
        assertTrue("abc" in Screen.texts())

        Screen.click("试听")
        // The preview is expected to be written into the assistant's store as
        // source-preview.audio.
        until { services.preview != null }
        assertTrue(File(assistant.store.directory.toFile(), "source-preview.audio").isFile)

        Screen.click("下载")
        until { "下载歌曲" in Screen.texts() }
        // With last = true, the later of several nodes with the same text is clicked.
        Screen.click("通勤", last = true)
        Screen.click("下载", last = true)
        until { "已下载并保存" in Screen.texts() }
        // The saved track comes from the search result, so its title and artist are abc and Local,
        // and its sourceUri points at the downloaded file.
        val saved = start { services.loadPlaylists() }.get().first { it.id == "p1" }.tracks.single()
        assertEquals("abc" to "Local", saved.title to saved.artist)
        val file = File(Uri.parse(saved.sourceUri).path!!)
        assertTrue(file.isFile)

        // The download is listed on the storage screen and can be released.
        Screen.click("工具")
        Screen.click("下载与空间")
        until { "abc" in Screen.texts() }
        Screen.clickNear("abc", "释放")
        until { "释放本地下载" in Screen.texts() }
        Screen.click("释放", last = true)
        until { !file.exists() }
        // Releasing deletes the file and clears the library entry's sourceUri to null, while the
        // track itself stays.
        assertEquals(null, start { services.loadLibrary() }.get().first { it.id == saved.id }.sourceUri)
    }
}
