package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class LibraryDetailContentType(
    private val items: List<Track>,
) : (Int) -> Any? {

    // Items share a single, unspecified content type.
    override fun invoke(index: Int): Any? {
        // The element is discarded, but the lookup still bounds-checks index against items.
        items[index]
        return null
    }
}
