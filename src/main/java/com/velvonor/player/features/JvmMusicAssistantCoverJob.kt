/*
 * Runs cover matching as a labelled step tied to the track id and turns any ordinary exception
 * into a null result.
 */
package com.velvonor.player.features

import com.velvonor.player.enrich.AlbumCover
import com.velvonor.player.model.Track

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

internal suspend fun JvmMusicAssistant.matchAlbumCover(track: Ref.ObjectRef<Track>, albumCover: AlbumCover?, coverFailure: Ref.ObjectRef<String?>): Track? = try {
    step("封面匹配 · ${track.element.title}", "cover", track.element.id) {
        track.matchCover(albumCover, coverFailure)
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
