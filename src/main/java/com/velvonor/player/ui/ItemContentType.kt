/*
 * Maps a list index to a content type by passing items[index] to contentType.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AudioEffectPreset

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<AudioEffectPreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
