/*
 * A function object that ignores its argument and always returns null.
 */
package com.velvonor.player.ui

object PlaylistItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
