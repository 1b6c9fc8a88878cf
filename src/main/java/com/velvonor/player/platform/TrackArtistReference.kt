/*
 * Property reference for Track.artist; get casts its receiver to Track, which throws for any other
 * type.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track
import kotlin.jvm.internal.PropertyReference1Impl

private object TrackArtistReference : PropertyReference1Impl(Track::class.java, "artist", "getArtist()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Track).artist
}
