/*
 * Runs a trimmed query against the index held in a tracks-and-index pair.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private suspend fun searchLocalIndex(
    current: Pair<List<Track>, com.velvonor.player.util.LibrarySearchIndex>,
    trimmed: String,
): List<Track> {
    return current.second.search(trimmed)
}
