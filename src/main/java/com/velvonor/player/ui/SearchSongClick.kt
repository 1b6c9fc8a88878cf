/*
 * Click handler that searches online for a history song and then navigates to Discover.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.RecommendationHistoryItem

private class SearchSongClick(
    private val feature: MusicFeatureController,
    private val song: RecommendationHistoryItem
) : () -> Unit {
    override fun invoke() {
        // The query joins title and artist with a space and is set before navigating.
        feature.searchQuery = "${song.title} ${song.artist}"
        feature.searchOnline = true
        feature.onNavigate.invoke(LibraryDestination.Discover)
    }
}
