/*
 * Property reference for Track.id; get casts its receiver to Track, which throws for any other
 * type.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track
import kotlin.jvm.internal.PropertyReference1Impl

private object TrackIdReference : PropertyReference1Impl(Track::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Track).id
}
