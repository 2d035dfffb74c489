/*
 * Renders the saved-row list as an invokable composable that fills the remaining height of the
 * enclosing column. It remembers a selected key across recreation and derives the active row from
 * that key or, failing that, from the scroll position. On first composition it asks
 * scrollToSavedRow to bring the active row into view using a shared focus requester. Each row's
 * content comes from deckRowItem, which gets a setter so a row can change the selected key.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/** List body of [StableVodDeck]; rows are keyed by their media item key. */
internal class StableVodDeckContent(
    private val rows: List<VodSavedRow>,
    private val dialogOpen: Boolean,
    private val thisColumn: ColumnScope,
    private val onInteract: () -> Unit,
    private val current: Channel?,
    private val onClose: () -> Unit,
    private val binding: VodBrowseBinding,
) {
    @Composable
    operator fun invoke() {
        // Saved across configuration changes; stays null until a row calls setActiveKey.
        var selectedKey by rememberSaveable { mutableStateOf<String?>(null) }
        // Its first visible index feeds the fallback below: with 3 rows and index 5,
        // coerceAtMost(2) picks the last row.
        val listState = rememberLazyListState()
        // One requester is shared by the scroll effect and the rows.
        val selectedFocus = remember { FocusRequester() }
        // Keep the saved key only while it still names a row; otherwise follow the first visible row.
        val activeKey = selectedKey?.takeIf { key -> rows.any { mediaItemKey(it.item) == key } }
            ?: rows.getOrNull(listState.firstVisibleItemIndex.coerceAtMost(rows.lastIndex))
                ?.let { mediaItemKey(it.item) }

        // Keyed on Unit, so this runs once per entry into composition with the activeKey of that
        // first pass; later row changes don't rescroll.
        LaunchedEffect(Unit) {
            // With no rows activeKey is null, so the target passed is the empty string.
            scrollToSavedRow(
                rows = rows,
                listState = listState,
                dialogOpen = dialogOpen,
                target = activeKey.orEmpty(),
                entryFocus = selectedFocus,
            )
        }

        // weight needs the ColumnScope receiver, hence building the modifier inside
        // with(thisColumn).
        LazyColumn(
            modifier = with(thisColumn) { Modifier.weight(1f) }
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Keys follow mediaItemKey rather than position, and LazyColumn rejects duplicate
            // keys.
            itemsIndexed(
                items = rows,
                key = { _, row -> mediaItemKey(row.item) },
                itemContent = deckRowItem(
                    rows = rows,
                    activeKey = activeKey,
                    selectedFocus = selectedFocus,
                    setActiveKey = { key -> selectedKey = key },
                    onInteract = onInteract,
                    current = current,
                    onClose = onClose,
                    binding = binding,
                ),
            )
        }
    }
}
