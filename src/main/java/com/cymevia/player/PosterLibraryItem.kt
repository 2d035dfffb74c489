/*
 * Renders one cell of a lazy poster grid. It looks up the channel at the given index and builds a
 * modifier for it. It then hands PosterCard the play and manage callbacks along with progress and
 * display flags. All screen state is captured at construction, so Content only needs the index.
 * Manage turns the channel into a ManageTarget through posterLibraryChannelToView, with the
 * section title and the urls of the filtered list as peers.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

// One poster cell of the PosterLibraryScreen grid.
internal class PosterLibraryItem(
    private val items: List<Channel>,
    private val lastSelectedUrl: String,
    private val lastSelectedSourceId: String,
    private val selectedPosterFocus: FocusRequester,
    private val watchPositions: Map<String, Long>,
    private val watchDurations: Map<String, Long>,
    private val query: String,
    private val active: String,
    private val onPlay: (Channel) -> Unit,
    private val onManage: (ManageTarget) -> Unit,
    private val title: String,
    private val filtered: List<Channel>,
    private val searchSourceIds: MutableState<ArrayList<String>?>,
) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws here.
        val channel = items[index]
        val remembered = Modifier
            .fillMaxWidth()
        // The last selected poster receives focus when returning to the grid
        val condition = channel.url == lastSelectedUrl &&
                (lastSelectedSourceId.isBlank() || channel.sourceId == lastSelectedSourceId)
        // A blank lastSelectedSourceId matches on url alone. For example, with a source id of ""
        // and an equal url, the focus requester is attached; otherwise the plain width modifier is
        // kept.
        val tmp: Modifier = remembered.then(if (condition) Modifier.focusRequester(
            selectedPosterFocus
        ) else Modifier)
        // The watched fraction comes from the position and duration maps keyed per channel and is
        // shown on the card.
        val f = vodProgress(channel, watchPositions, watchDurations)
        // Metadata appears whenever the user is searching (a non-blank query, or any non-null
        // source search list, even an empty one) or when browsing History or Favorite.
        val value = query.isNotBlank() ||
                searchSourceIds.value != null ||
                active in listOf("History", "Favorite")
        // The continue ring appears only in History, while the saved position is passed in every
        // section.
        PosterCard(
            channel = channel,
            onClick = { onPlay(channel) },
            modifier = tmp,
            fullHeight = false,
            watchedFraction = f,
            onManage = {
                onManage(
                    posterLibraryChannelToView(
                        channel,
                        title,
                        filtered,
                    ),
                )
            },
            showMeta = value,
            showContinueRing = active == "History",
            savedPosition = savedPosition(channel, watchPositions),
        )
    }
}

/** The manage target of one poster: the item in its section, with every listed poster as a peer. */
internal fun posterLibraryChannelToView(channel: Channel, title: String, filtered: List<Channel>): ManageTarget =
    ManageTarget(title, "Item", channel.url, channel.name, filtered.map { it.url }, channel.sourceId)
