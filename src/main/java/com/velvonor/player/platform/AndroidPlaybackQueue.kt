/*
 * Brings a Media3 Player's queue in line with a desired list by computing range edits from the
 * live queue and applying each one with replaceMediaItems.
 */
package com.velvonor.player.platform

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

import com.velvonor.player.playback.nativeQueueEdits

/** Publish a desired queue without stopping the current song or re-fetching current audio. */
fun updateNativePlaybackQueue(
    player: Player,
    selectedId: String,
    desired: List<MediaItem>,
) {
    // Skips the update unless the selected item is what the player currently holds.
    if (player.currentMediaItem?.mediaId != selectedId) return

    val current = (0 until player.mediaItemCount).map(player::getMediaItemAt)
    // Ordinary items match on id and URI, while the current item matches on id alone.
    val edits = nativeQueueEdits(
        current = current,
        desired = desired,
        currentIndex = player.currentMediaItemIndex,
        sameItem = { existing, candidate ->
            existing.mediaId == candidate.mediaId &&
                existing.localConfiguration?.uri == candidate.localConfiguration?.uri
        },
        sameCurrentItem = { existing, candidate -> existing.mediaId == candidate.mediaId },
    )
    edits.forEach { edit -> player.replaceMediaItems(edit.from, edit.until, edit.items) }
}
