/*
 * Wraps Compose MutableState holders in small read and write helpers and changes a set of selected
 * track ids. Each selection function builds a new immutable set and assigns it to state.value
 * rather than changing the old set, so observers of the state see a new value.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Track

// State readers and writers for the library screen, and the logic that changes the set of selected track ids.
private fun readStringState(state: MutableState<String>): String = state.value

private fun readDetailState(state: MutableState<LibraryDetail?>): LibraryDetail? = state.value

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Flips membership of one id: with {a, b}, toggling b gives {a} and toggling c gives {a, b, c}.
 */
internal fun toggleTrackSelect(selState: MutableState<Set<String>>, id: String) {
    val current = readSelection(selState)
    selState.value = if (id in current) current - id else current + id
}

/**
 * Union with the ids of the tracks in view keeps ids selected outside the view and drops
 * duplicates: {a} plus tracks a and c gives {a, c}.
 */
internal fun selectAllInView(tracks: List<Track>, selState: MutableState<Set<String>>) {
    val current = readSelection(selState)
    selState.value = current + tracks.map { it.id }
}

/**
 * Clears every id, including those outside the current view.
 */
internal fun deselectAll(selState: MutableState<Set<String>>) {
    selState.value = emptySet()
}

// Replaces the selection with the tracks in view that lack any metadata.
internal fun selectMissingInView(tracks: List<Track>, selState: MutableState<Set<String>>) {
    // Earlier selections are discarded, and the result is empty when no track in view qualifies.
    selState.value = tracks.filter { it.isMissingAnyMetadata() }.map { it.id }.toSet()
}
