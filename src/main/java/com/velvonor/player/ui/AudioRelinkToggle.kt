/*
 * Adds or removes one match's track id in the shared selection, assigning a new set rather than
 * mutating the old one.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.AudioRelinkMatch

private class AudioRelinkToggle(
    private val match: AudioRelinkMatch,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        selected.value = if (enabled) selected.value + match.track.id else selected.value - match.track.id
    }
}
