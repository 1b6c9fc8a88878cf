/*
 * Callback that adds or removes one track's id in shared selection state.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Track

internal class TrackSelectionToggle(
    private val track: Track,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding an id already present, or removing an absent one, leaves the set unchanged.
        selected.value =
            if (checked) selected.value + track.id else selected.value - track.id
    }
}
