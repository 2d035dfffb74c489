package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollToSavedRow(rows: List<VodSavedRow>, listState: LazyListState, dialogOpen: Boolean, target: String, entryFocus: FocusRequester) {
    // No matching row gives -1, which leaves the scroll position unchanged.
    val index = rows.indexOfFirst { mediaItemKey(it.item) == target }
    if (index >= 0) listState.scrollToItem(index)
    // Let two frames pass before focusing the entry row; no focus is taken
    // while a dialog is open.
    withFrameNanos {}
    withFrameNanos {}
    // Any failure from requestFocus is swallowed instead of thrown.
    if (!dialogOpen) runCatching { entryFocus.requestFocus() }
}
