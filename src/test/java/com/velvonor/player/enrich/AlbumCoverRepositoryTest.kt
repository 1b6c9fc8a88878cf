package com.velvonor.player.enrich

import com.sun.net.httpserver.HttpServer
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.SongRequest
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumCoverRepositoryTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun matchesCoverForTrackAndKeepsIt() = runBlocking {
        val image = ByteArray(512) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/cover.jpg") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { out -> out.write(image) } }
        server.start()
        try {
            var asked = 0
            // The catalogue is passed in; the image is fetched from this machine by the enricher's own download.
            val repository = AlbumCoverRepository(MusicJsonStore(folder.root.toPath()), listOf({ song: SongRequest ->
                asked++
                MetadataEnricher.OnlineSearchResult(song.title, "Artist A / Artist B", "Album", "http://127.0.0.1:${server.address.port}/cover.jpg", "test")
            }))
            val cover = repository.find(SongRequest("Song (Live)", "Artist B"), false)!!
            assertEquals("Album" to "test", cover.album to cover.source)
            assertArrayEquals(image, Files.readAllBytes(cover.path))
            assertEquals(cover, repository.find(SongRequest("Song (Live)", "Artist B"), false))
            assertEquals(1, asked)
        } finally {
            server.stop(0)
        }
    }
}
