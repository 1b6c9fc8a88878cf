/*
 * Wraps toggleTrackSelect as a one-argument callback, binding the selection state so that callers
 * supply only a track id.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

private class LibraryScreenToggleSelectRef1(

    private val selectedTrackIds: MutableState<Set<String>>,

) : (String) -> Unit {

    override fun invoke(trackId: String) {

        toggleTrackSelect(selectedTrackIds, trackId)

    }

}
