/*
 * Supplies a key function that returns null for every item, including null items.
 */
package com.velvonor.player.ui

private object NullItemKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
