package com.velvonor.player.sources

import com.sun.net.httpserver.HttpServer
import com.velvonor.player.features.MusicJsonStore
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicSourceRegistryTest {
    @get:Rule val folder = TemporaryFolder()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/source.js" -> script
                // The script's search request arrives here with its query.
                "/search" -> """{"songs":[{"id":"7","title":"${exchange.requestURI.query.substringAfter("q=")}","artist":"Local","duration":201}]}"""
                else -> ""
            }.toByteArray()
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong().coerceAtLeast(1))
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val script: String = """
        module.exports = {
          platform: "Local test", version: "2",
          async search(query, page, type) {
            const r = await axios.get("http://localhost:${server.address.port}/search", { params: { q: query } });
            // The bundled crypto-js is loaded for scripts that require it.
            const md5 = require("crypto-js").MD5(query).toString();
            return { isEnd: true, data: r.data.songs.map(s => Object.assign(s, { album: md5 })) };
          },
        };
    """.trimIndent()

    @After fun stop() = server.stop(0)

    @Test
    fun installsSearchesTogglesAndRemovesSources() = runBlocking {
        // The real network code, with a client that may reach this machine's test server.
        val registry = MusicSourceRegistry(MusicJsonStore(folder.root.toPath()), PublicSourceNetwork(OkHttpClient()))
        registry.ensureBuiltinSources()
        assertEquals(listOf("网易云音乐", "酷我音乐", "酷狗音乐", "QQ 音乐", "Internet Archive"), registry.list().map { it.name })

        val fromUrl = registry.installUrl("http://localhost:${server.address.port}/source.js").single()
        assertEquals("Local test" to "2", fromUrl.name to fromUrl.version)
        val found = registry.search("abc")
        assertEquals(listOf("abc" to 201), found.map { it.title to it.durationSeconds })
        assertEquals("900150983cd24fb0d6963f7d28e17f72", found.single().album)
        assertEquals(fromUrl.id, found.single().sourceId)

        registry.enable(fromUrl.id, false)
        assertTrue(registry.search("abc").isEmpty())
        registry.enable(fromUrl.id, true)
        registry.remove(fromUrl.id)
        assertTrue(registry.list().none { it.id == fromUrl.id })
        assertEquals(fromUrl.id, registry.install(script).id)

        // A removed built-in stays removed until the built-ins are restored.
        val qq = registry.list().first { it.name == "QQ 音乐" }
        registry.remove(qq.id)
        registry.ensureBuiltinSources()
        assertTrue(registry.list().none { it.id == qq.id })
        registry.installBuiltinSources()
        assertEquals(6, registry.list().size)

        // A script without a platform is not a source.
        val refused = runCatching { registry.install("module.exports = { search() { return [] } };") }
        assertEquals("脚本不是有效的 MusicFree 歌源", refused.exceptionOrNull()?.message)
    }
}
