/*
 * Replaces queue positions from (inclusive) to until (exclusive) with items.
 */
package com.velvonor.player.playback

internal data class NativeQueueEdit<T>(
    val from: Int,
    val until: Int,
    val items: List<T>,
)
