/*
 * Item key lambda that ignores its argument and always returns null.
 */
package com.velvonor.player.ui

object RecommendationsItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(context: Any?): Nothing? {
        return null
    }
}
