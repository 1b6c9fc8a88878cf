package com.velvonor.player

/**
 * Returns Unit immediately and does no work.
 */
internal suspend fun startBatchEnrich() = Unit
