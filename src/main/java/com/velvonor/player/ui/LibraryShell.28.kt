/*
 * Turns a query and a track list into matching tracks, building the search index and running the
 * search on the default dispatcher. Two produced states are chained. The first holds the track
 * list paired with the index built from it. The second holds the trimmed query paired with its
 * results and reruns whenever the query or that index pair changes. Every other function is a
 * one-line wrapper that writes or reads a Compose state value.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackFilterOption
import com.velvonor.player.model.TrackSortOption
import com.velvonor.player.util.LibrarySearchIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Builds a search index for the tracks off the main thread and filters it for the trimmed query.
// Results are only returned while they match both the current query and the current track list.
@Composable
internal fun localSearchResults(
    query: String,
    tracks: List<Track>
): List<Track> {
    // Pairing the list with its index lets later checks tell which list the index came from. The
    // state is null until the first build, then keeps the old pair while a new list is indexed.
    val searchIndexState = produceState<Pair<List<Track>, LibrarySearchIndex>?>(initialValue = null, tracks) {
        value = tracks to withContext(Dispatchers.Default) {
            LibrarySearchIndex.build(tracks)
        }
    }
    val normalizedQuery = query.trim()
    val searchState = produceState(initialValue = "" to emptyList<Track>(), normalizedQuery, searchIndexState.value) {
        // Clears the results at once, so a new query never shows the previous query's matches
        // while waiting.
        value = normalizedQuery to emptyList()
        val indexedTracks = searchIndexState.value ?: return@produceState
        // An empty query, or an index still built from an older list, leaves the empty result in
        // place.
        if (normalizedQuery.isEmpty() || indexedTracks.first != tracks) return@produceState
        // Debounce typing before running the search
        delay(120)
        // A query or index change during the delay cancels this coroutine before it writes. For
        // example, typing "ab" within 120 ms drops the search for "a".
        value = normalizedQuery to withContext(Dispatchers.Default) {
            indexedTracks.second.search(normalizedQuery)
        }
    }
    // For example, if the user has typed "rock" but the state still holds ("roc", results), the
    // caller sees an empty list until the new search finishes.
    return if (searchState.value.first != normalizedQuery){
        emptyList()
    } else if (searchIndexState.value?.first != tracks) {
        // Hides results built from a previous track list until the index for the new list is
        // ready.
        emptyList()
    } else {
        searchState.value.second
    }
}

/**
 * Each helper from here to the end only assigns or returns a state's value.
 */
private fun assignTrackFromShell(state: MutableState<Track?>, track: Track?)  { state.value = track }

internal fun setLibraryDetail(state: MutableState<LibraryDetail?>, detail: LibraryDetail?) { state.value = detail }

private fun assignTrackFromShellAlt(s: MutableState<Track?>, t: Track?) { s.value = t }

/**
 * Returns the Dp's raw Float value with the unit dropped.
 */
private fun readBottomBarHeight(state: State<androidx.compose.ui.unit.Dp>): Float = state.value.value

private fun setShareCardContent(state: MutableState<ShareCardContent?>, content: ShareCardContent?) { state.value = content }

private fun setDestinationTracks(state: MutableState<List<Track>>, tracks: List<Track>) { state.value = tracks }

private fun setLibraryQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setLibraryScreenDetail(state: MutableState<LibraryDetail?>, value: LibraryDetail?) { state.value = value }

private fun setLibrarySelection(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun setTrackSortOption(state: MutableState<TrackSortOption>, value: TrackSortOption) { state.value = value }

private fun setTrackFilterOption(state: MutableState<TrackFilterOption>, value: TrackFilterOption) { state.value = value }

private fun setTrackListQuery(state: MutableState<String>, value: String) { state.value = value }

internal fun setDiscoverQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setDiscoverSelection(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun readTrackRowFlag(s: State<Boolean>): Boolean = s.value

private fun readTrackRowColorOne(s: State<Color>): Color = s.value

private fun readTrackRowColorTwo(s: State<Color>): Color = s.value

private fun readTrackRowColorThree(s: State<Color>): Color = s.value

private fun readArtworkKey(s: State<Long>): Long = s.value

private fun readArtworkBitmap(s: State<ImageBitmap?>): ImageBitmap? = s.value

private fun readIndexedPair(s: State<Pair<List<Track>, LibrarySearchIndex>?>): Pair<List<Track>, LibrarySearchIndex>? = s.value

private fun readResultPair(s: State<Pair<String, List<Track>>>): Pair<String, List<Track>> = s.value
