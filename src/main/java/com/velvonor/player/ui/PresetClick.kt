/*
 * Click action that reports its stored preset as selected and then dismisses, always in that
 * order.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AudioEffectPreset

class PresetClick(
    private val onPresetSelect: (AudioEffectPreset) -> Unit,
    private val preset: AudioEffectPreset,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPresetSelect(preset)
        onDismiss()
    }
}
