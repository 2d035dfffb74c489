/*
 * Builds a poster section page as a row. On the left is a category column; on the right are a
 * header, an optional search row and the poster grid. The category list and its folder tree come
 * from index.categoryColumn. The posters come either from the section's favorites or history, or
 * from filteredPosterChannels, and the chosen source scope narrows both. Two effects place the
 * focus: one restores the last played poster after a return, and the other focuses the selected
 * category on a fresh entry. Clicks on folder rows only open or close them, while clicks on other
 * rows select a category through onCategory.
 */
package com.cymevia.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Movies or Series page ([title] is "Movies" or "Series", also the manage section): categories
 * on the left (All, Favorite, History, then the groups, or one folder per source when several
 * sources are loaded), the toolbar with sort, search in the section, the source picker and search
 * across everything, then the poster grid. OK on a poster calls [onPlay]; a long OK on a poster or
 * a group calls [onManage]. With [restoreFocus] the last selected poster takes the focus again and
 * [onFocusRestored] is called.
 */
@Composable
internal fun posterGridContent(
    index: PosterBrowseIndex,
    favorites: Set<String>,
    history: List<HistoryEntry>,
    positions: Map<String, Long>,
    durations: Map<String, Long>,
    title: String,
    onPlay: (Channel) -> Unit,
    lastSelectedUrl: String,
    query: String,
    sources: List<SavedSource>,
    lastSelectedSourceId: String,
    controlStore: ContentControlStore,
    onQuery: (String) -> Unit,
    gridState: LazyGridState,
    restoreFocus: Boolean,
    category: String,
    onSearchAll: () -> Unit,
    onCategory: (String) -> Unit,
    sortMode: String,
    onSortChange: (String) -> Unit,
    loading: Boolean,
    onManage: (ManageTarget) -> Unit,
    onFocusRestored: () -> Unit,
) {
    // Saveable (hence ArrayList) so the source scope and the open folders survive a trip to the
    // player and back. Null means every source.
    val searchSourceIds = rememberSaveable(title) { mutableStateOf<ArrayList<String>?>(null) }
    // Keyed by title, so Movies and Series each keep their own open folders and search state.
    val expandedSources = rememberSaveable(title) { mutableStateOf(ArrayList<String>()) }
    var searchOpen by rememberSaveable(title) { mutableStateOf(false) }
    // searchFocus goes on the search field and categoryFocus on the selected category row;
    // selectedPosterFocus is handed to PosterLibraryItem. Each request below is wrapped in
    // runCatching, because requestFocus fails when its requester is not attached to any node.
    val searchFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val selectedPosterFocus = remember { FocusRequester() }
    // Recomputed only when the index or the source list changes.
    val searchSources = remember(index, sources) { catalogSearchSources(index, sources) }
    // Several sources: each is a folder row whose groups show once it is opened.
    val (categories, treeByKey) = remember(index, sources, expandedSources.value) { index.categoryColumn(sources, expandedSources.value) }
    // History and Favorite list the section's own posters that were played or saved, most recent
    // first in History; every other category searches through the browse index.
    val filtered = remember(index, category, query, searchSourceIds.value, favorites, history) {
        // Favorite and History are built from index.entries with posterSectionEntries and then
        // scoped to the chosen sources. Every other category goes through filteredPosterChannels,
        // which receives the scope state itself.
        if (category == "Favorite" || category == "History") {
            filterSearchSources(
                posterSectionEntries(index.entries, category, query, history) { isSavedFavorite(it, favorites) },
                posterLibrarySearchSourceIds(searchSourceIds),
            )
        } else filteredPosterChannels(index, category, query, searchSourceIds)
    }
    // Keyed on filtered as well, so the effect runs again each time the list is rebuilt.
    LaunchedEffect(restoreFocus, filtered) {
        // Back from details or the player: scroll the last poster into view and focus it. An
        // empty list is still loading, so the restore waits for it.
        if (!restoreFocus || filtered.isEmpty()) return@LaunchedEffect
        // A blank lastSelectedSourceId matches the URL in any source. Otherwise both must agree,
        // so when the same URL is loaded from two sources, only the one last chosen is focused.
        val position = filtered.indexOfFirst {
            it.url == lastSelectedUrl && (lastSelectedSourceId.isBlank() || it.sourceId == lastSelectedSourceId)
        }
        if (position >= 0) {
            gridState.scrollToItem(position)
            // Waits one frame so that the scrolled item is composed before its requester is asked
            // for focus.
            withFrameNanos { }
            runCatching { selectedPosterFocus.requestFocus() }
        }
        // Called even when no poster matched; only an empty list skips this call.
        onFocusRestored()
    }
    // Keyed by title, so switching between sections focuses the new section's selected category
    // again.
    LaunchedEffect(title) {
        // A fresh entry starts on the selected category.
        if (restoreFocus) return@LaunchedEffect
        // Waits one frame first, so that the category row carrying categoryFocus has been
        // composed.
        withFrameNanos { }
        runCatching { categoryFocus.requestFocus() }
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("poster_library")) {
        // Takes 22% of the width, held between 150dp and 240dp. At 1600dp the column is 240dp and
        // 1360dp is left, room for 10 posters, which the upper bound cuts to 8 columns; a narrow
        // phone still gets 2.
        val categoryWidth = (maxWidth * 0.22f).coerceIn(150.dp, 240.dp)
        // About 130dp per poster: 960dp wide leaves 960 - 211 = 749dp, which gives 5 columns.
        val columns = ((maxWidth - categoryWidth) / 130.dp).toInt().coerceIn(2, 8)
        val cardShape = RoundedCornerShape(14.dp)
        Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyColumn(
                Modifier.width(categoryWidth).fillMaxHeight()
                    .background(Color(0xE8100D0A), cardShape)
                    .border(1.dp, Gold.copy(alpha = 0.8f), cardShape)
                    .padding(5.dp)
                    .testTag("poster_categories"),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The category strings are the item keys, so each must be unique in categories,
                // because LazyColumn rejects duplicate keys.
                items(categories, key = { it }) { key ->
                    val row = treeByKey[key]
                    // A plain group name without a tree row is used as the group itself.
                    val group = row?.group ?: key
                    // Built-in rows are translated, carry no lock and cannot be managed.
                    val builtIn = key in listOf("All", "Favorite", "History")
                    PosterCategoryRow(
                        label = when {
                            builtIn -> tr(key)
                            row != null -> row.label
                            else -> key
                        },
                        count = when {
                            // All counts every ordered entry, while Favorite and History show no
                            // count. A group without a tree row falls back to index.groupCounts,
                            // which gives null for an unknown group.
                            key == "All" -> index.ordered.size
                            builtIn -> null
                            row != null -> row.count
                            else -> index.groupCounts[key]
                        },
                        selected = key == category,
                        folder = row?.isFolder == true,
                        expanded = row?.expanded == true,
                        indent = row != null && !row.isFolder,
                        locked = !builtIn && row?.isFolder != true && controlStore.enabled &&
                            controlStore.isLocked(title, "Group", group),
                        modifier = if (key == category) Modifier.focusRequester(categoryFocus) else Modifier,
                        onClick = {
                            if (row != null && row.isFolder) {
                                // A new list is assigned rather than the old one being changed,
                                // because only a new value lets the state, and the remember keyed
                                // on it, see a change.
                                val open = ArrayList(expandedSources.value)
                                // remove returns false when the folder was closed, and the folder
                                // is then opened; pressing twice restores the original set.
                                if (!open.remove(row.sourceId)) open.add(row.sourceId)
                                expandedSources.value = open
                            } else onCategory(key)
                        },
                        onLongClick = {
                            // Built-in categories and source folders are never managed.
                            if (!builtIn && row?.isFolder != true) {
                                // Uses the tree row's label and source when present, and otherwise
                                // the key and an empty source id.
                                onManage(ManageTarget(title, "Group", group, row?.label ?: key, index.groups, row?.sourceId.orEmpty()))
                            }
                        }
                    )
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    Modifier.fillMaxWidth().height(38.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(tr(title), color = Gold, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // Counts the posters after the category, the search and the source scope are
                    // applied.
                    Text("${filtered.size}", color = Color.LightGray, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    MediaSortPicker(sortMode, onSortChange)
                    // Closing the search clears the query and the source scope with it.
                    BrowseSearchButton(onClick = {
                        searchOpen = !searchOpen
                        if (!searchOpen) {
                            onQuery("")
                            searchSourceIds.value = null
                        }
                    })
                    BrowseSearchButton(searchAll = true, onClick = onSearchAll)
                }
                // The field stays shown while a query is active, even with the search closed, so a
                // query set elsewhere stays visible and editable.
                if (searchOpen || query.isNotBlank()) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The source picker appears only when there is more than one source to
                        // choose from.
                        if (searchSources.size > 1) {
                            CatalogSourcePicker(searchSources, searchSourceIds.value) { ids -> searchSourceIds.value = ids?.let(::ArrayList) }
                        }
                        OutlinedTextField(
                            value = query,
                            onValueChange = onQuery,
                            singleLine = true,
                            placeholder = { Text(tr("Search")) },
                            modifier = Modifier.weight(1f).focusRequester(searchFocus).testTag("poster_search_field")
                        )
                    }
                    // Lives inside this branch, so it starts when the row appears. It focuses the
                    // field only when searchOpen is true, not when a leftover query alone is
                    // showing the row.
                    LaunchedEffect(searchOpen) {
                        if (!searchOpen) return@LaunchedEffect
                        withFrameNanos { }
                        runCatching { searchFocus.requestFocus() }
                    }
                }
                // Loading takes priority, so a favorite list that is still loading shows Loading…
                // instead of the empty favorites message.
                if (filtered.isEmpty()) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Text(
                            tr(
                                when {
                                    loading -> "Loading…"
                                    category == "Favorite" -> "No saved favorites"
                                    else -> "No content available"
                                }
                            ),
                            color = Color.LightGray
                        )
                    }
                } else {
                    // Rebuilt on each recomposition with the current list; filtered is passed
                    // twice because PosterLibraryItem takes it in two places.
                    val cell = PosterLibraryItem(
                        filtered, lastSelectedUrl, lastSelectedSourceId, selectedPosterFocus, positions, durations,
                        query, category, onPlay, onManage, title, filtered, searchSourceIds
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("poster_grid"),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Items are added by position with no key, and cell.Content draws each
                        // cell.
                        items(filtered.size) { position -> cell.Content(this, position) }
                    }
                }
            }
        }
    }
}

/** One category of the poster page; a folder row opens or closes its source's groups. */
@Composable
private fun PosterCategoryRow(
    label: String,
    count: Int?,
    selected: Boolean,
    folder: Boolean,
    expanded: Boolean,
    indent: Boolean,
    locked: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // hasFocus drives the colours below, because focus comes from clickable later in the chain.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Surface(
        modifier = modifier.fillMaxWidth().height(38.dp)
            .onFocusChanged { focused = it.hasFocus }
            .tvLongOk(onLongOk = onLongClick)
            .clickable(onClick = onClick)
            .testTag("poster_category_$label"),
        shape = shape,
        color = when {
            // Focus wins over selection: a focused row is solid gold with black text, and the
            // selected outline is dropped while the row is focused.
            focused -> Gold
            selected -> Gold.copy(alpha = 0.23f)
            else -> Color.Transparent
        },
        border = if (selected && !focused) BorderStroke(1.dp, Gold) else null
    ) {
        // indent is set for tree rows that are not folders, so they start 10dp further in than
        // folders and plain categories.
        Row(
            Modifier.padding(start = if (indent) 18.dp else 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val textColor = if (focused) Color.Black else if (selected) Gold else Color.White
            // Folders show an up arrow when open and a down arrow when closed.
            if (folder) Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(16.dp), tint = textColor)
            // Folder labels are always bold, like the selected row.
            Text(
                label,
                Modifier.weight(1f),
                color = textColor,
                fontSize = 13.sp,
                fontWeight = if (selected || folder) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The lock sits between the label and the count.
            if (locked) Icon(Icons.Filled.Lock, "Locked", Modifier.size(14.dp), tint = textColor)
            // A null count, as for Favorite and History, leaves the count out.
            if (count != null) Text("$count", color = if (focused) Color.Black else Color.LightGray, fontSize = 11.sp)
        }
    }
}
