package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Selects by group and query first, then applies the current search-source scope.
 */
private fun filteredPosterChannels(
    prepared: PosterBrowseIndex,
    activeGroup: String,
    query: String,
    searchSourceIds: MutableState<ArrayList<String>?>,
): List<Channel> =
    filterSearchSources(
        source = prepared.select(activeGroup, query),
        allowedSourceIds = posterLibrarySearchSourceIds(searchSourceIds),
    )
