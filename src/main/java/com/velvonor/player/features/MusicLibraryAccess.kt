/*
 * Sets out what feature code needs from a platform's music library: listing tracks and playlists,
 * favoriting, deleting, updating, importing and transcoding audio. Implementations must supply the
 * members without bodies. The others either throw an error for unsupported preparation steps,
 * return permissive fixed values, or are built from the abstract members. For example,
 * adoptRestoredAudio calls update, then playlists and savePlaylists.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

interface MusicLibraryAccess {
    suspend fun tracks(): List<Track>
    suspend fun playlists(): List<Playlist>
    suspend fun favorite(track: Track, value: Boolean)
    suspend fun delete(track: Track): DeleteTrackReport
    suspend fun update(track: Track)
    suspend fun savePlaylists(playlists: List<Playlist>)
    suspend fun importAudio(path: Path, request: VideoImportRequest, cover: Path?): Track
    suspend fun transcode(input: Path, output: Path, request: VideoImportRequest, cover: Path?)
    suspend fun prepareSpeechAudio(track: Track, output: Path) {
        error("此平台未提供音频识别准备能力")
    }
    suspend fun automaticDownloadsAllowed(unmeteredOnly: Boolean): Boolean = true
    fun hasListened(trackId: String): Boolean = false
    fun playingTrackId(): String? = null
    /**
     * The imported track takes the previous id and favorite flag, so anything that refers to the
     * old id now finds it; each playlist entry with that id is swapped for the adopted copy and
     * all playlists are saved back.
     */
    suspend fun adoptRestoredAudio(previous: Track, imported: Track): Track {
        val adopted = imported.copy(id = previous.id, isFavorite = previous.isFavorite)
        update(adopted)
        savePlaylists(playlists().map { playlist ->
            playlist.copy(tracks = playlist.tracks.map { if (it.id == previous.id) adopted else it })
        })
        return adopted
    }

    suspend fun audioAvailable(track: Track): Boolean {
        val source = track.sourceUri ?: return false
        // File URIs go through URI so escaped characters decode, and other strings are read as
        // plain paths; a malformed value gives false instead of throwing.
        return runCatching { Files.isRegularFile(if (source.startsWith("file:")) Path.of(URI(source)) else Path.of(source)) }
            .getOrDefault(false)
    }

    /**
     * By default the revision is just the source URI, or empty when there is none.
     */
    suspend fun audioRevision(track: Track): String = track.sourceUri.orEmpty()
    suspend fun audioInfo(track: Track): AudioFileInfo = AudioFileInfo()

    suspend fun prepareAnalysisAudio(track: Track, output: Path) {
        error("此平台未提供本地音频分析")
    }
}
