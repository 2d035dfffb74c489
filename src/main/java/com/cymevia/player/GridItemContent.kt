/*
 * Renders one poster cell of a lazy grid. The invoke extension on LazyGridItemScope reads the
 * channel at index i, builds a full-width, fixed-height modifier, and hands it to PosterCard
 * together with the play, progress and manage callbacks. Every input is captured at construction,
 * so the cell shows whatever lists and maps were passed in. Only the search-source scope is read
 * live from its MutableState on each composition.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp

private class GridItemContent(
    private val items: List<Channel>,
    private val cellHeight: Dp,
    private val lastSelectedUrl: String?,
    private val lastSelectedSourceId: String,
    private val selectedPosterFocus: FocusRequester,
    private val watchPositions: Map<String, Long>,
    private val watchDurations: Map<String, Long>,
    private val query: String,
    private val active: String,
    private val onPlay: (Channel) -> Unit,
    private val imageHeight: Dp,
    private val onManage: (ManageTarget) -> Unit,
    private val title: String,
    private val filtered: List<Channel>,
    private val searchSourceIds: MutableState<ArrayList<String>?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        val ch = items[i]
        // The focus requester is attached only to the previously selected channel: the URLs must
        // match, and a blank lastSelectedSourceId matches any source, while a non-blank one must
        // equal ch.sourceId.
        val cellMod = Modifier
            .fillMaxWidth()
            .height(cellHeight)
            .then(
                if (ch.url == lastSelectedUrl &&
                    (lastSelectedSourceId.isBlank() || ch.sourceId == lastSelectedSourceId)
                ) {
                    Modifier.focusRequester(selectedPosterFocus)
                } else {
                    Modifier
                },
            )
        // The manage action builds an Item-level target whose peers are the URLs of the whole
        // filtered list, which may differ from items.
        PosterCard(
            channel = ch,
            onClick = { onPlay(ch) },
            modifier = cellMod,
            fullHeight = true,
            imageHeight = imageHeight,
            watchedFraction = vodProgress(
                ch,
                watchPositions,
                watchDurations,
            ),
            onManage = {
                onManage(
                    ManageTarget(
                        section = title,
                        level = "Item",
                        id = ch.url,
                        title = ch.name,
                        peers = filtered.map { it.url },
                    ),
                )
            },
            // Metadata shows when searching, when a search scope is set, or in History/Favorite.
            showMeta = query.isNotBlank() ||
                    posterLibrarySearchSourceIds(searchSourceIds) != null ||
                    active in listOf("History", "Favorite"),
            // Continue ring only in History.
            showContinueRing = active == "History",
            savedPosition = savedPosition(ch, watchPositions),
        )
    }
}
