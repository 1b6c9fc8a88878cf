/*
 * Structured form of a search query: raw text, detected term lists, an optional BPM range and
 * leftover keywords.
 */
package com.velvonor.player.model

import kotlin.ranges.IntRange

data class SemanticSearchQueryIntent(
    val rawQuery: String,
    val artists: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val moods: List<String> = emptyList(),
    val scenes: List<String> = emptyList(),
    val bpmRange: IntRange? = null,
    val keywords: List<String> = emptyList(),
)
