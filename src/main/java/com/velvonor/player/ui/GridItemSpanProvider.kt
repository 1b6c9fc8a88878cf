/*
 * Adapts a per-pair span function into the scope-and-index form that lazy grid span callbacks
 * take.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvonor.player.model.Track

internal class GridItemSpanProvider(
    val span: LazyGridItemSpanScope.(Pair<String, List<Track>>) -> GridItemSpan,
    val items: List<Pair<String, List<Track>>>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The grid's span scope becomes the receiver, so span can use values such as maxLineSpan.
        return span(lazyGridItemSpanScope, items[index])
    }
}
