/*
 * Reads the bitrate, sample rate and channel count of a track's first audio stream. MediaExtractor
 * supplies the stream format. When that format has no positive bitrate, MediaMetadataRetriever
 * opens the same URI to read the container bitrate. A missing URI, no audio stream or any
 * exception yields a default AudioFileInfo, and once the extractor is created it is released on
 * every path.
 */
package com.velvonor.player.features

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.Track

internal suspend fun AndroidMusicAccess.audioInfoOf(track: Track): AudioFileInfo {
    // A missing key reads as 0, so absent fields come out as zero instead of failing the lookup.
    fun MediaFormat.integer(key: String): Int = if (containsKey(key)) getInteger(key) else 0

    val sourceUri = track.sourceUri ?: return AudioFileInfo()
    val extractor = MediaExtractor()
    return try {
        extractor.setDataSource(context, Uri.parse(sourceUri), null)
        // Picks the first track whose MIME type starts with "audio/". The early return below still
        // runs the finally block that releases the extractor.
        val format = (0 until extractor.trackCount)
            .map(extractor::getTrackFormat)
            .firstOrNull { format -> format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            ?: return AudioFileInfo()
        // Fall back to the container's bitrate when the audio track doesn't report one.
        val bitrate = format.integer(MediaFormat.KEY_BIT_RATE)
            .takeIf { it > 0 }
            ?.toLong()
            ?: MediaMetadataRetriever().run {
                try {
                    setDataSource(context, Uri.parse(sourceUri))
                    // A missing or non-numeric bitrate becomes 0. The retriever is released even
                    // if reading it throws.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull() ?: 0L
                } finally {
                    release()
                }
            }
        AudioFileInfo(
            bitrate,
            format.integer(MediaFormat.KEY_SAMPLE_RATE),
            format.integer(MediaFormat.KEY_CHANNEL_COUNT),
        )
    } catch (e: Exception) {
        // Any failure, such as an unreadable source, gives empty info instead of propagating.
        AudioFileInfo()
    } finally {
        extractor.release()
    }
}
