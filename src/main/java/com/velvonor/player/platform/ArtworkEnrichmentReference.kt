package com.velvonor.player.platform

import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.Track
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to JvmMusicAssistant.enrichArtwork, with arity 3 because the continuation counts
 * alongside the track and force flag.
 */
private class ArtworkEnrichmentReference(receiver: JvmMusicAssistant) :
    FunctionReferenceImpl(3, receiver, JvmMusicAssistant::class.java, "enrichArtwork", "enrichArtwork(Lcom/velvonor/player/model/Track;ZLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (Track, Boolean) -> Track {

    override suspend fun invoke(track: Track, force: Boolean): Track {
        return (receiver as JvmMusicAssistant).enrichArtwork(track, force)
    }
}
