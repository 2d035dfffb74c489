package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Selects by group and query first, then applies the current search-source scope.
 */
internal fun filteredPosterChannels(
    prepared: PosterBrowseIndex,
    activeGroup: String,
    query: String,
    searchSourceIds: MutableState<ArrayList<String>?>,
): List<Channel> =
    filterSearchSources(
        entries = prepared.select(activeGroup, query),
        sourceIds = posterLibrarySearchSourceIds(searchSourceIds),
    )

/** The current search-source scope: null means every source, an empty list none. */
internal fun posterLibrarySearchSourceIds(searchSourceIds: MutableState<ArrayList<String>?>): ArrayList<String>? =
    searchSourceIds.value
