/*
 * Groups tracks sharing a key and names one to keep; selectedToCleanIds alone is mutable.
 */
package com.velvonor.player.model

data class DuplicateGroup(
    val key: String,
    val tracks: List<Track>,
    val recommendedToKeepId: String,
    val canReclaimBytesEstimate: Long = 0L,
    var selectedToCleanIds: Set<String> = emptySet()
)
