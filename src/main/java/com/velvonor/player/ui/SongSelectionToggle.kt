/*
 * Toggles the captured key in a shared selection set according to the checked flag.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

private class SongSelectionToggle(
    private val key: Pair<Int, Int>,
    private val selectedDelegate: MutableState<Set<Pair<Int, Int>>>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Adding a present key or removing an absent one leaves the contents unchanged.
        selectedDelegate.value = if (it) selectedDelegate.value + key else selectedDelegate.value - key
    }
}
