package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

/** Fills missing covers and lyrics of [tracks], showing each step in [progress] until the report comes back. */
internal suspend fun startBatchEnrich(services: PlatformServices, tracks: List<Track>, progress: MutableState<BatchEnrichProgress?>): BatchEnrichReport =
    try {
        services.batchEnrichTracks(BatchEnrichOptions(), tracks) { progress.value = it }
    } finally {
        progress.value = null
    }
