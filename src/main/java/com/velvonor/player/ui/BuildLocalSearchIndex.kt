/*
 * Builds a search index over the given tracks through LibrarySearchIndex.build.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private suspend fun buildLocalSearchIndex(
    tracks: List<Track>,
): com.velvonor.player.util.LibrarySearchIndex {
    return com.velvonor.player.util.LibrarySearchIndex.build(tracks)
}
