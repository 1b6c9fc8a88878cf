/*
 * Orders recommendation history items newest first, because swapping the arguments to
 * compareValues reverses the natural order of recommendedAt.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationHistoryItem

internal class RecommendedAtDescending : Comparator<RecommendationHistoryItem> {
    override fun compare(a: RecommendationHistoryItem, b: RecommendationHistoryItem) =
        compareValues(b.recommendedAt, a.recommendedAt)
}
