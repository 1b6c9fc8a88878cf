/*
 * Pairs a sync report with whether the run was exporting.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.SyncReport

data class SyncPackageOutcome(
    val exporting: Boolean,
    val report: SyncReport,
)
