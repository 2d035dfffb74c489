package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

/**
 * The Live TV page: the toolbar (search, sort, source picker, search across everything) over the
 * groups, the channel list and the preview playing in [player]. [channels] is the live index's
 * selection for [category] and [query]; the page narrows it to the chosen sources. With
 * [restoreFocus] the selected channel takes the focus again and [onFocusRestored] is called.
 */
@Composable
internal fun playerBrowseContent(
    player: ExoPlayer,
    sortMode: String,
    onSortChange: (String) -> Unit,
    channels: List<Channel>,
    index: PosterBrowseIndex,
    managedItem: ManageTarget?,
    onManage: (ManageTarget) -> Unit,
    category: String,
    onCategory: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    favorites: Set<String>,
    onFavorite: (Channel) -> Unit,
    selected: Channel?,
    onSelect: (Channel) -> Unit,
    onFullScreen: () -> Unit,
    compactPhone: Boolean,
    onSearchAll: () -> Unit,
    restoreFocus: Boolean,
    sources: List<SavedSource>,
    onFocusRestored: () -> Unit,
) {
    // Saveable (hence ArrayList) so the source scope and the open folders survive full screen.
    val searchSourceIds = rememberSaveable { mutableStateOf<ArrayList<String>?>(null) }
    val expandedSources = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val bouquetListState = rememberLazyListState()
    val channelsListState = rememberLazyListState()
    val selectedChannelFocus = remember { FocusRequester() }
    val chosenBouquetFocus = remember { FocusRequester() }
    val showEpg = remember { mutableStateOf(false) }
    val categoryFocusScope = rememberCoroutineScope()
    val searchSources = remember(index, sources) { catalogSearchSources(index, sources) }
    // Several sources: each is a folder row whose groups show once it is opened.
    val (groups, treeByKey) = remember(index, sources, expandedSources.value) { index.categoryColumn(sources, expandedSources.value) }
    val filtered = remember(channels, searchSourceIds.value) { filterSearchSources(channels, searchSourceIds.value) }
    LaunchedEffect(restoreFocus, filtered) {
        if (restoreFocus) {
            // Back from full screen: the selected channel is scrolled into view and focused. An
            // empty list is still loading, so the restore waits for it.
            if (filtered.isEmpty()) return@LaunchedEffect
            val position = filtered.indexOfFirst { it.url == selected?.url && it.sourceId == selected?.sourceId }
            if (position >= 0) {
                channelsListState.scrollToItem(position)
                withFrameNanos { }
                runCatching { selectedChannelFocus.requestFocus() }
            }
            onFocusRestored()
        }
    }
    LaunchedEffect(Unit) {
        // A fresh entry starts on the chosen group.
        if (restoreFocus) return@LaunchedEffect
        withFrameNanos { }
        runCatching { chosenBouquetFocus.requestFocus() }
    }
    Column(Modifier.fillMaxSize().padding(8.dp).testTag("live_browse"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LiveBrowseToolbar(
            query, onQuery, sortMode, onSortChange, onSearchAll,
            sources = if (searchSources.size > 1) searchSources else emptyList(),
            selected = searchSourceIds.value,
            onSources = { ids -> searchSourceIds.value = ids?.let(::ArrayList) },
        )
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            LiveTvBoxContent(
                compactPhone, bouquetListState, groups, treeByKey, index, category, onManage, index.groups,
                expandedSources, onCategory, categoryFocusScope, selected, query, filtered, favorites, onFavorite,
                onSelect, channelsListState, selectedChannelFocus, managedItem, chosenBouquetFocus, player, showEpg,
                onFullScreen,
            )(this)
        }
    }
}
