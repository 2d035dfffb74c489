/*
 * Scrolls the bouquet list to the active group and focuses the chosen bouquet.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollToActiveBouquet(
    groups: List<String>,
    active: String,
    bouquetListState: LazyListState,
    chosenBouquetFocus: FocusRequester,
) {
    val index = groups.indexOf(active)
    // An absent group gives -1, so scrolling is skipped but focus is still tried.
    if (index >= 0) bouquetListState.scrollToItem(index)
    try { chosenBouquetFocus.requestFocus() } catch (_: IllegalStateException) {}
}
