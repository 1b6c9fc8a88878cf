/*
 * Helpers here read and write Compose MutableState holders for a library screen: the discover
 * query, source menu expansion, a set of selected track ids, selecting mode, a confirmation flag
 * and an extra-source flag. Each source selector sets the extra-source flag and the controller's
 * searchOnline, then collapses the menu, so every pick leaves exactly one source active. A
 * placeholder composable shows a centred icon, two lines of text and a button that hands taps to
 * its caller.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.model.Track

/**
 * Reads only local state, so once a controller is present this value can lag behind
 * controller.searchQuery.
 */
private fun discoverQuery(state: MutableState<String>): String = state.value

// Routes the query to the controller when there is one, otherwise keeps it in local state.
private fun updateDiscoverQuery(controller: MusicFeatureController?, state: MutableState<String>, query: String) {
// A non-null controller takes the query, and the early return leaves local state untouched.
if (controller != null) {
controller.searchQuery = query
return
}
setDiscoverQuery(state, query)
}

private fun isSourceMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSourceMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
state.value = expanded
}

private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun isSelecting(state: MutableState<Boolean>): Boolean = state.value

private fun setSelecting(state: MutableState<Boolean>, selecting: Boolean) {
state.value = selecting
}

private fun isConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmShown(state: MutableState<Boolean>, shown: Boolean) {
state.value = shown
}

private fun isExtraSourceSelected(state: MutableState<Boolean>): Boolean = state.value

private fun setExtraSourceSelected(state: MutableState<Boolean>, selected: Boolean) {
state.value = selected
}

// Adds the id to the selection, or removes it if it is already selected.
private fun toggleSelection(state: MutableState<Set<String>>, id: String) {
// A new set is assigned rather than mutated, which Compose observes; for example, {"a","b"}
// toggled with "b" gives {"a"}, and toggled with "c" gives {"a","b","c"}.
state.value =
if (selectedIds(state).contains(id)) selectedIds(state) - id
else selectedIds(state) + id
}

private fun selectLocalSource(controller: MusicFeatureController, extraSourceState: MutableState<Boolean>, menuState: MutableState<Boolean>) {
setExtraSourceSelected(extraSourceState, false)
controller.searchOnline = false
setSourceMenuExpanded(menuState, false)
}

private fun selectOnlineSource(controller: MusicFeatureController, extraSourceState: MutableState<Boolean>, menuState: MutableState<Boolean>) {
setExtraSourceSelected(extraSourceState, false)
controller.searchOnline = true
setSourceMenuExpanded(menuState, false)
}

/**
 * Only this choice sets the flag; online search stays off, so the local and extra sources differ
 * by this flag alone.
 */
private fun selectExtraSource(controller: MusicFeatureController, extraSourceState: MutableState<Boolean>, menuState: MutableState<Boolean>) {
setExtraSourceSelected(extraSourceState, true)
controller.searchOnline = false
setSourceMenuExpanded(menuState, false)
}

// Adds every listed track to the current selection.
private fun selectAll(tracks: List<Track>, state: MutableState<Set<String>>) {
// Set union makes duplicates harmless, and an empty track list leaves the selection unchanged.
state.value = selectedIds(state) + tracks.map { it.id }
}

private fun confirmAndRun(action: () -> Unit, state: MutableState<Boolean>) {
// The confirmation is hidden before the action runs, so it stays closed even if the action throws.
setConfirmShown(state, false)
action()
}

@Composable
internal fun PlayingPlaceholderScreen(onClick: () -> Unit) {
Column(
modifier = Modifier.fillMaxSize().padding(28.dp),
verticalArrangement = Arrangement.Center,
horizontalAlignment = Alignment.CenterHorizontally
) {
Icon(Icons.Default.PlayCircle, null, tint = ResonanceColors.dimmer, modifier = Modifier.size(52.dp))
Spacer(Modifier.height(14.dp))
Text("还没有在播放的音乐", color = ResonanceColors.textPrimary, style = MaterialTheme.typography.titleMedium)
Spacer(Modifier.height(6.dp))
Text("去音乐库挑一首开始播放", color = ResonanceColors.dim, style = MaterialTheme.typography.bodyMedium)
Spacer(Modifier.height(20.dp))
// The button keeps no state of its own; navigation is left entirely to onClick.
Button(onClick = onClick, shape = ResonanceShapes.button, colors = ButtonDefaults.buttonColors(containerColor = ResonanceColors.primary, contentColor = MaterialTheme.colorScheme.onPrimary)) { Text("去音乐库") }
}
}
