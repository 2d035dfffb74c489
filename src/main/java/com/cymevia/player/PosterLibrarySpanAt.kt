package com.cymevia.player

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the channel at that position.
internal class PosterLibrarySpanAt(
    private val span: LazyGridItemSpanScope.(Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs with the grid's scope as receiver, so it can read maxLineSpan. The
     * index must be valid for items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
