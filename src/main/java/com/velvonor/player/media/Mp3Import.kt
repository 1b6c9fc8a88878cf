/*
 * Builds command-line arguments for an ffmpeg run that takes the first audio stream of an input
 * into an audio file. It also offers helpers that guess an audio container from its leading bytes,
 * map an extension to a MIME type and hash a file with SHA-256. The helpers share no state and can
 * be called in any order.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.VideoImportRequest
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import kotlin.io.path.inputStream
import kotlin.text.Charsets

internal object Mp3Import {

    fun arguments(input: Path, output: Path, request: VideoImportRequest, cover: Path?): Array<String> {
        val values = mutableListOf(
            "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
            "-threads", "0", "-i", input.toString()
        )
        // With no dot the fallback gives "mp3", so "track" means mp3 and "Song.M4A" means m4a.
        // This one value decides cover support, ID3 tagging and the output format.
        val extension = output.fileName.toString().substringAfterLast('.', "mp3").lowercase(Locale.ROOT)
        val coverAccepted = cover != null && extension in setOf("mp3", "m4a", "flac")
        if (coverAccepted) {
            // The cover is the second input, which is why its video stream is mapped below as
            // 1:v:0; other extensions get no cover input at all.
            values += listOf("-i", cover.toString())
        }
        values += listOf("-map", "0:a:0")
        if (coverAccepted) {
            values += listOf("-map", "1:v:0", "-c:v", "mjpeg", "-disposition:v:0", "attached_pic")
        }
        // Copying keeps the source codec. Otherwise the audio is re-encoded to 320 kbit/s MP3
        // whatever the extension is.
        values += if (request.preserveAudio) {
            listOf("-c:a", "copy")
        } else {
            listOf("-c:a", "libmp3lame", "-b:a", "320k")
        }
        if (extension == "mp3") {
            values += listOf("-id3v2_version", "3")
        }
        // Tag values are cut to 180 characters. m4a is written with the ipod muxer, and any other
        // extension is passed straight through as the format name.
        values += listOf(
            "-metadata", "title=${request.title.take(180)}",
            "-metadata", "artist=${request.artist.take(180)}",
            "-metadata", "album=${request.album.take(180)}",
            "-f", if (extension == "m4a") "ipod" else extension,
            output.toString()
        )
        return values.toTypedArray()
    }

    @Throws(IOException::class)
    fun originalExtension(path: Path): String? {
        val header = Files.newInputStream(path).use { input -> input.readUpTo(16) }
        // Fewer than four bytes can hold none of the signatures checked here, and this guard also
        // keeps header[1] in range.
        if (header.size < 4) {
            return null
        }
        if (header.copyOfRange(0, 4).contentEquals("fLaC".toByteArray(Charsets.UTF_8))) {
            return "flac"
        }
        if (header.copyOfRange(0, 4).contentEquals("OggS".toByteArray(Charsets.UTF_8))) {
            return "ogg"
        }
        if (header.size >= 8 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp") {
            return "m4a"
        }
        if (String(header, 0, 3, Charsets.US_ASCII) == "ID3") {
            return "mp3"
        }
        // Only first is masked to 0..255. second stays signed, but the masks below test only its
        // low bits, so the sign does not matter.
        val first = header[0].toInt() and 0xff
        val second = header[1].toInt()
        // ADTS (AAC) frame sync
        if (first == 0xff && (second and 0xf6) == 0xf0) {
            return "m4a"
        }
        // MPEG audio frame sync
        if (first == 0xff && (second and 0xe0) == 0xe0) {
            return "mp3"
        }
        return null
    }

    fun mime(extension: String): String {
        return when (extension.lowercase(Locale.ROOT)) {
            "flac" -> "audio/flac"
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            else -> "audio/mpeg"
        }
    }

    /**
     * Reads in 128 KiB chunks so the whole file is never held in memory, and returns the digest as
     * 64 lowercase hex characters.
     */
    fun hash(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        path.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }
}
