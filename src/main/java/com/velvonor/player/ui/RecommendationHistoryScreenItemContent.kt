/*
 * Renders one row of a lazy list of recommendation history entries. The class is itself a
 * composable item lambda that takes an index, so a lazy list can use it directly as its item
 * content. For each index it matches the entry to a library track, or builds a placeholder when
 * there is no match. It then fetches the assistant's feedback for that track and passes
 * everything, including three shared state holders, to RecommendationHistoryScreenContent inside a
 * medium-shaped Surface.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import kotlin.text.equals

/**
 * The three state holders are only passed through. This class never reads or writes them.
 */
private class RecommendationHistoryScreenItemContent(
    private val items: List<RecommendationHistoryItem>,
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val stateDelegate: State<*>,
    private val editingDelegate: MutableState<*>,
    private val commentDelegate: MutableState<*>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
        val item = items[index]
        // Items missing from the library get a placeholder track.
        val track =
                feature.library.firstOrNull {
                    // Both title and artist are compared ignoring case, so "Blue" by "Ana" matches
                    // "BLUE" by "ana". When there are duplicates, the first library match wins.
                    it.title.equals(item.title, true) && it.artist.equals(item.artist, true)
                }
                        ?: Track(
                                "history",
                                item.title,
                                item.artist,
                                item.album,
                                "0:00",
                                0
                        )
        // Feedback is requested for the resolved track, so a placeholder is looked up with its
        // fixed "history" and "0:00" values.
        val feedback = assistant.feedbackFor(track)

        Surface(
                shape = MaterialTheme.shapes.medium,
                color = ResonanceColors.glassLight,
        ) {
            RecommendationHistoryScreenContent(
                    item = item,

                    feature = feature,

                    feedback = feedback,

                    assistant = assistant,

                    track = track,

                    stateDelegate = stateDelegate,

                    editingDelegate = editingDelegate,

                    commentDelegate = commentDelegate,
                    )
        }
    }
}
