/*
 * Content-type function that ignores its argument and always yields null.
 */
package com.velvonor.player.ui

private object AssistantNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
