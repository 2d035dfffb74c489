/*
 * Shows one level's rows in a full-width LazyColumn that takes the remaining column weight, and
 * decides where focus should land. It first finds the row that matches the level's selection and
 * opens the scroll position there. It then derives a focus key from a saveable last-focused key,
 * or from the first visible row when that key is gone. An effect runs a focus entry step when the
 * list switches between empty and non-empty. Each row is drawn by a LiveDeckItemContent built with
 * the same shared focus state.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/** Holds the list's scroll + focus + persisted-selection state, syncs it, and renders the rows. */
internal class LiveDeckRowsContent(
    private val rows: List<LiveDeckRow>,
    private val columnScope: ColumnScope,
    private val current: Channel?,
    private val onInteract: () -> Unit,
    private val level: LiveListLevel,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val navigation: LiveNavigation,
    private val binding: LiveBrowseBinding,
    private val onClose: () -> Unit,
    private val sourceId: String?,
) {
    @Composable
    operator fun invoke() {
        // The row matching this level's selection: the playing channel, the picked category or the source.
        val focusIndex = rows.indexOfFirst { row ->
            when (level) {
                // A row without a channel never matches; channel rows compare url and source id
                // with the playing channel.
                LiveListLevel.CHANNELS -> {
                    val channel = row.channel
                    channel != null && liveSameChannel(
                        current?.url, current?.sourceId, channel.url, channel.sourceId
                    )
                }
                // Category rows match on their key against the navigation's category.
                LiveListLevel.BOUQUETS -> row.key == navigation.category
                // Source rows match on the source id given to this content.
                LiveListLevel.GROUPS -> row.sourceId == sourceId
            }
        }
        // indexOfFirst returns -1 when nothing matches, and maxOf turns that into 0, so with no
        // selection the list opens at the top.
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = maxOf(focusIndex, 0))
        // One requester survives recomposition and is attached by the item content to the row
        // whose key equals focusedKey.
        val entryFocus = remember { FocusRequester() }
        // The last focused row's key, kept across recreation.
        val rememberedFocusKey = rememberSaveable { mutableStateOf<String?>(null) }
        // The remembered key while it is still in the list, else the first visible row's key.
        val focusedKey = rememberedFocusKey.value
            ?.takeIf { key -> rows.any { it.key == key } }
            ?: rows.getOrNull(minOf(listState.firstVisibleItemIndex, rows.lastIndex))?.key
        // Held only in memory rather than saved, so the flag starts false again after recreation.
        val firstSync = remember { mutableStateOf(false) }
        // The effect key changes only when the list flips between empty and non-empty, so other
        // changes to rows do not restart it. It uses the focusedKey from the composition that
        // launched it.
        LaunchedEffect(rows.isNotEmpty()) {
            stableLiveDeckFocusEntry(rows, listState, firstSync, focusedKey, entryFocus)
        }
        LazyColumn(
            modifier = with(columnScope) { Modifier.weight(1f) }
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Items are keyed by row.key, so LazyColumn rejects duplicate keys and keeps each
            // row's remembered state when rows move.
            itemsIndexed(rows, key = { _, row -> row.key }) { index, _ ->
                LiveDeckItemContent(
                    rows,
                    current,
                    focusedKey,
                    entryFocus,
                    rememberedFocusKey,
                    onInteract,
                    level,
                    onNavigation,
                    navigation,
                    binding,
                    onClose
                ).invoke(
                    this,
                    index
                )
            }
        }
    }
}
