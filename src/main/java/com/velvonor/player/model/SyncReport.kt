/*
 * Sync outcome with success and message; counts default to zero, package null, cancelled false.
 */
package com.velvonor.player.model

data class SyncReport(
    val success: Boolean,
    val message: String,
    val trackCount: Int = 0,
    val playlistCount: Int = 0,
    val exportedPackage: ExportedPackage? = null,
    val cancelled: Boolean = false
)
