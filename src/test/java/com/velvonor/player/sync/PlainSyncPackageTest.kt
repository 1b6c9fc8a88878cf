/*
 * Checks the .resonance sync package on a temporary directory made per test instance. It covers a
 * round trip of tracks, favourites, playlists and audio bytes through export and import, refusal
 * of a zip without a manifest, and the helpers that derive a valid, unique package file name.
 */
package com.velvonor.player.sync

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.syncPackageFileName
import com.velvonor.player.model.uniqueSyncPackageFileName
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlainSyncPackageTest {
    private val dir = Files.createTempDirectory("sync-test")

    @Test
    fun exportedPackageImportsTracksPlaylistsAndFiles() {
        val audio = mapOf("a" to byteArrayOf(1, 2, 3), "b" to byteArrayOf(4, 5))
        val tracks = audio.keys.map { Track(it, "歌 $it", "歌手", "专辑", "1:00", sourceUri = "file:///x/$it.flac", isFavorite = it == "a") }
        val playlist = Playlist("p", "旅行", "", tracks.reversed(), 7)
        val target = dir.resolve("out/library.resonance")

        // Audio bytes are looked up by track id, and the last lambda returns null for every track.
        PlainSyncPackage().export(target, tracks, listOf(playlist), { audio[it.id]!!.inputStream() }, { null })
        val imported = PlainSyncPackage().import(target, dir.resolve("managed"))

        // Import follows export order, and the favourite flag of a survives. The playlist keeps
        // its own reversed order, b before a.
        assertEquals(listOf("a", "b"), imported.tracks.map { it.id })
        assertEquals(listOf(true, false), imported.tracks.map { it.isFavorite })
        assertEquals(listOf("b", "a"), imported.playlists.single().tracks.map { it.id })
        // Each imported sourceUri is a plain filesystem path whose bytes equal the exported ones.
        imported.tracks.forEach { track ->
            assertArrayEquals(audio[track.id], Files.readAllBytes(java.nio.file.Paths.get(track.sourceUri!!)))
        }
    }

    @Test
    fun aFileWithoutManifestIsRefused() {
        val bogus = dir.resolve("bogus.resonance")
        // A zip holding only an audio entry is enough to raise the missing-manifest error.
        ZipOutputStream(Files.newOutputStream(bogus)).use { it.putNextEntry(ZipEntry("audio/x.mp3")); it.write(1); it.closeEntry() }
        val error = assertThrows(IllegalArgumentException::class.java) { PlainSyncPackage().import(bogus, dir.resolve("managed")) }
        assertEquals("歌单文件缺少清单", error.message)
    }

    @Test
    fun packageFileNamesAreSafeAndUnique() {
        // Slash, colon and tab become spaces, a reserved device name gets a leading underscore,
        // and null yields the default name. A name already taken gets the suffix (2).
        assertEquals("夜 跑 歌单.resonance", syncPackageFileName("夜/跑:\t歌单.resonance"))
        assertEquals("_con.resonance", syncPackageFileName("con"))
        assertEquals("歌单.resonance", syncPackageFileName(null))
        assertEquals("a (2).resonance", uniqueSyncPackageFileName("a.resonance") { it == "a.resonance" })
    }
}
