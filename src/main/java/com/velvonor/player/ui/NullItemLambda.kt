/*
 * A function that ignores its argument and always returns null.
 */
package com.velvonor.player.ui

internal object NullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
