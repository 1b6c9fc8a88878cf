/*
 * Turns a per-item key function into an index lookup: invoke(i) returns key(items[i]).
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AudioEffectPreset

class ItemKey(
    private val key: (Any) -> Any?,
    private val items: List<AudioEffectPreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
