/*
 * Wraps listening stats with a loaded flag and an optional error message.
 */
package com.velvonor.player.model

data class ListeningStatsSnapshot(
    val stats: AllListeningStats = AllListeningStats(),
    val loaded: Boolean = false,
    val error: String? = null
)
