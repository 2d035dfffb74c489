/*
 * Gives the deck its initial focus once: brings the row matching focusKey into view if it is off
 * screen, then requests entryFocus, setting focusedOnce only when the request succeeds.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun stableLiveDeckFocusEntry(
    rows: List<LiveDeckRow>,
    listState: LazyListState,
    focusedOnce: MutableState<Boolean>,
    focusKey: String?,
    entryFocus: FocusRequester,
) {
    if (rows.isEmpty() || focusedOnce.value) return
    val rowIndex = rows.indexOfFirst { it.key == focusKey }
    if (rowIndex >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == rowIndex }) {
        listState.scrollToItem(rowIndex)
    }
    // Waiting two frames lets the scrolled list lay out before focus is requested.
    withFrameNanos {}
    withFrameNanos {}
    if (runCatching { entryFocus.requestFocus() }.isSuccess) {
        focusedOnce.value = true
    }
}
