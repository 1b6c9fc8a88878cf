/*
 * Reflective reference to a source's id; get casts its receiver, so any receiver that is not
 * MusicSourceInfo throws ClassCastException.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to MusicSourceInfo::id.
object MusicSourceIdReference : PropertyReference1Impl(MusicSourceInfo::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(`receiver`: Any?): Any = (receiver as MusicSourceInfo).id
}
