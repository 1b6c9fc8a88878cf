/*
 * Reports a cleanup's result: deleted file count, freed bytes and messages.
 */
package com.velvonor.player.model

data class MusicCleanupReport(
    val deletedFiles: Int = 0,
    val freedBytes: Long = 0L,
    val messages: List<String> = emptyList()
)
