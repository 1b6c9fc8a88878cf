/*
 * Computes range replacements that turn the current queue into the desired one while the current
 * item stays in place.
 */
package com.velvonor.player.playback

internal fun <T> nativeQueueEdits(
    current: List<T>,
    desired: List<T>,
    currentIndex: Int,
    sameItem: (T, T) -> Boolean,
    sameCurrentItem: (T, T) -> Boolean = sameItem,
): List<NativeQueueEdit<T>> {
    // No edits result when currentIndex is out of range or the desired list has no match for the
    // current item.
    val currentItem = current.getOrNull(currentIndex) ?: return emptyList()
    val desiredCurrentIndex = desired.indexOfFirst { sameCurrentItem(it, currentItem) }
    if (desiredCurrentIndex < 0) return emptyList()

    // The current item stays in place; the segments after and before it are edited separately.
    val edits = mutableListOf<NativeQueueEdit<T>>()
    // The edit after the current item comes first, so applying the edits in order keeps earlier
    // indices valid. For example, current [a,b,c] at index 1 with desired [b,c,d] gives
    // (2,3,[c,d]), then (0,1,[]).
    replaceSegment(
        current,
        edits,
        sameItem,
        currentIndex + 1,
        current.size,
        desired.drop(desiredCurrentIndex + 1),
    )
    replaceSegment(
        current,
        edits,
        sameItem,
        0,
        currentIndex,
        desired.take(desiredCurrentIndex),
    )
    return edits
}

private fun <T> replaceSegment(
    current: List<T>,
    edits: MutableList<NativeQueueEdit<T>>,
    sameItem: (T, T) -> Boolean,
    from: Int,
    until: Int,
    items: List<T>,
) {
    val currentSegment = current.subList(from, until)
    // Any difference in size or items replaces the whole segment.
    val replaceWholeSegment = currentSegment.size != items.size ||
        currentSegment.indices.any { index -> !sameItem(currentSegment[index], items[index]) }
    if (replaceWholeSegment) edits += NativeQueueEdit(from, until, items)
}
