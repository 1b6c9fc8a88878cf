/*
 * Property reference for Track.title; get casts its receiver to Track, which throws for any other
 * type.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track
import kotlin.jvm.internal.PropertyReference1Impl

private object TrackTitleReference : PropertyReference1Impl(Track::class.java, "title", "getTitle()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as Track).title
}
