/*
 * Exercises AndroidPlatformServices' library jobs under Robolectric: importing a picked folder,
 * cancelling an import, favourites, playlists, deleting tracks, editing tags and relinking a
 * missing file. Fixture tracks are generated WAV or FLAC files in a cache folder. Each job is
 * launched on the main dispatcher with start and awaited with get, which turns the looper until
 * the job finishes. Where a job opens the picker, the job is started first, and answerPicker then
 * waits for that request and answers it with a URI or a cancel.
 */
package com.velvonor.player

import android.Manifest
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest : PlatformFixture() {
    /**
     * Resolved on first use, inside a running test, because context comes from the Robolectric
     * application.
     */
    private val folder by lazy { File(context.cacheDir, "picked") }

    /**
     * Granted before each test, so every library job here finds the audio-read permission already
     * in place.
     */
    @Before
    fun grantAudio() = shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    /**
     * Writes one WAV per name, registers the tracks with writeManaged, and returns the library as
     * it loads back, so the tracks carry their stored state; the name "a" gives the id "t:a.wav".
     */
    private fun library(vararg names: String): List<Track> {
        val tracks = names.map { track(wav(File(folder, "$it.wav"))) }
        AndroidMusicAccess.writeManaged(context, tracks)
        return start { services.loadLibrary() }.get()
    }

    @Test
    fun importFolderReadsTagsAndConvertsToMp3() {
        // The title tag written into the FLAC is not what the report shows. The first title comes
        // from the tag reader's registered answer, and the second falls back to the file name
        // "two".
        val song = flac(File(folder, "Album/one.flac"), "ignored")
        flac(File(folder, "two.flac"), "ignored")
        // A non-audio file in the folder that the import leaves out, so only two tracks come back.
        File(folder, "notes.txt").writeText("not audio")
        // The platform's tag reader (MediaMetadataRetriever) answers for the first file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(song)), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(song)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A")
        // Started before the picker is answered, because the import itself opens the picker and
        // waits on its result.
        val import = start { services.importMusic(convertToMp3 = true) }
        answerPicker(Uri.fromFile(folder))
        val report = import.get()
        assertEquals(listOf("Song One", "two"), report.tracks.map { it.title })
        assertEquals("Artist A", report.tracks[0].artist)
        // Both FLACs count as converted, and each result must be MP3 and larger than 1000 bytes on
        // disk.
        assertEquals(2, report.convertedTrackCount)
        assertTrue(report.tracks.all { it.mimeType == "audio/mpeg" && File(Uri.parse(it.sourceUri).path!!).readBytes().size > 1000 })
        // After the import, the library holds exactly the imported ids.
        assertEquals(report.tracks.map { it.id }.toSet(), start { services.loadLibrary() }.get().map { it.id }.toSet())
    }

    @Test
    fun importCanBeCancelled() {
        repeat(4) { flac(File(folder, "song$it.flac"), "t$it") }
        val import = start { services.importMusic(convertToMp3 = true) }
        answerPicker(Uri.fromFile(folder))
        // Polled every millisecond so the cancel lands while the four files are still being worked
        // through; the report then holds fewer than four tracks.
        until(sleepMs = 1) { services.importProgress.value?.stage == "导入中" }
        services.cancelImport()
        val report = import.get()
        assertTrue(report.cancelled)
        assertTrue(report.tracks.size < 4)
        // A picker closed without a folder imports nothing.
        val closed = start { services.importMusic() }
        answerPicker(null)
        assertTrue(closed.get().let { it.cancelled && it.tracks.isEmpty() })
    }

    @Test
    fun favourite() {
        val (a) = library("a")
        start { services.setTrackFavorite(a.id, true) }.get()
        // The favourite flag survives a reload of the library.
        assertTrue(start { services.loadLibrary() }.get().single().isFavorite)
    }

    @Test
    fun playlistsCreateRenameDeleteAddRemove() {
        val (a, b) = library("a", "b")
        val state = mutableStateOf(emptyList<Playlist>())
        // Playlist writes go through this queue. save runs an empty job through the same queue and
        // waits for it before anything is read back.
        val persistence = PersistenceQueue(CoroutineScope(Dispatchers.Main)) {}
        fun save(list: List<Playlist>) = persistPlaylists(persistence, state, services, list).also { start { persistence.run {} }.get() }
        // Reloads the playlists and matches their tracks against the reloaded library.
        fun stored() = start { rematchCatalogTracks(services.loadPlaylists(), services.loadLibrary()) }.get()
        save(listOf(Playlist("p1", "Road", "", listOf(a), 1), Playlist("p2", "Gym", "", emptyList(), 2)))
        // Renames p1 and appends b, so p1 holds [a, b] in that order.
        save(state.value.map { if (it.id == "p1") it.copy(name = "Road trip", tracks = it.tracks + b) else it })
        assertEquals(listOf("Road trip", "Gym"), stored().map { it.name })
        assertEquals(listOf(a.id, b.id), stored()[0].tracks.map { it.id })
        // Drops p2 and removes a from p1, which leaves only p1, holding [b].
        save(state.value.filterNot { it.id == "p2" }.map { it.copy(tracks = it.tracks - a) })
        assertEquals(listOf("p1" to listOf(b.id)), stored().map { it.id to it.tracks.map(Track::id) })
        // A stored id stays selected, while the deleted p2 resolves to null.
        assertEquals("p1", resolveSelectedPlaylistId("p1", stored()))
        assertEquals(null, resolveSelectedPlaylistId("p2", stored()))
    }

    @Test
    fun deleteOneTrackAndABatch() {
        val (a, b, c) = library("a", "b", "c")
        // A playlist holding all three tracks checks that deleting a track also removes it from
        // playlists.
        start { services.savePlaylists(listOf(Playlist("p", "Mix", "", listOf(a, b, c), 0))) }.get()
        val one = start { services.deleteLocalTrack(a) }.get()
        assertTrue(one.success && one.fileDeleted)
        assertFalse(File(folder, "a.wav").exists())
        // c is passed twice, yet the removed ids must be exactly {b, c}; the batch's message is
        // shown if it fails.
        val batch = start { services.batchDeleteTracks(listOf(b, c, c)) }.get()
        assertTrue(batch.message, batch.success && batch.removedTrackIds == setOf(b.id, c.id))
        assertTrue(start { services.loadLibrary() }.get().isEmpty())
        assertTrue(start { services.loadPlaylists() }.get().single().tracks.isEmpty())
    }

    @Test
    fun editTags() {
        val (a) = library("a")
        // The title is trimmed, the blank artist keeps the old artist, and the album is replaced.
        val edited = start { services.editTrackMetadata(a, " New title ", "  ", "New album") }.get()
        assertEquals(Triple("New title", a.artist, "New album"), Triple(edited.title, edited.artist, edited.album))
        assertEquals("New title", start { services.loadLibrary() }.get().single().title)
    }

    @Test
    fun replaceMissingAudioFile() {
        val (a) = library("a")
        // Deleting the file leaves the stored track pointing at nothing.
        File(folder, "a.wav").delete()
        assertFalse(start { services.audioFileAvailable(a) }.get())
        val found = wav(File(context.cacheDir, "found/a-again.wav"))
        // chooseReplacementAudio opens the picker, so it must be running before answerPicker; a
        // null choice skips the save.
        val replace = start { services.chooseReplacementAudio(a)?.also { services.saveReplacementAudio(it) } }
        answerPicker(Uri.fromFile(found))
        val replaced = replace.get()!!
        // The track now points at the picked file, and it reloads as playable.
        assertEquals(Uri.fromFile(found).toString(), replaced.sourceUri)
        assertTrue(start { services.audioFileAvailable(start { services.loadLibrary() }.get().single()) }.get())
    }
}
