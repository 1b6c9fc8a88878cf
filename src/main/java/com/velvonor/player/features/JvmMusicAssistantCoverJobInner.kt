/*
 * Fails with the recorded failure text plus a retry hint when no album cover is given, and
 * otherwise returns the referenced track unchanged.
 */
package com.velvonor.player.features

import com.velvonor.player.enrich.AlbumCover
import com.velvonor.player.model.Track

import kotlin.jvm.internal.Ref

internal suspend fun Ref.ObjectRef<Track>.matchCover(albumCover: AlbumCover?, coverFailure: Ref.ObjectRef<String?>): Track {
    if (albumCover == null) error(
        coverFailure.element + "；已标明现有封面来源，可单独重试"
    )
    return element
}
