/*
 * Scrolls the language list to the initial row and focuses that row's name.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusLanguageItem(
    listState: LazyListState,
    initialIndex: Int,
    nameRequesters: List<FocusRequester>,
) {
    listState.scrollToItem(initialIndex)
    // A failed focus request is ignored.
    try {
        nameRequesters[initialIndex].requestFocus()
    } catch (_: IllegalStateException) {
    }
}
