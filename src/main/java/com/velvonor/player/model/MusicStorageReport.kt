/*
 * Bundles managed audio entries with managed, temporary, saved and free byte totals.
 */
package com.velvonor.player.model

data class MusicStorageReport(
    val entries: List<ManagedAudioEntry> = emptyList(),
    val managedBytes: Long = 0,
    val temporaryBytes: Long = 0,
    val savedBytes: Long = 0,
    val freeBytes: Long = 0
)
