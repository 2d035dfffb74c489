/*
 * Splits a playlist into live, movie and series channels, then builds a PosterBrowseIndex for each
 * kind with hidden items removed, saved orders and the chosen sort applied, and favorites and
 * history resolved. Indexes are built movies, series, then live, each appending its favorites to
 * one shared list that becomes homeFavorites in that kind order. The check callback runs every 512
 * channels while splitting and before each stage, so a caller can stop the work by throwing from
 * it.
 */
package com.cymevia.player

import android.net.Uri
import org.json.JSONArray

internal data class PreparedBrowseCatalog(
    val input: List<Channel> = emptyList(),
    val live: List<Channel> = emptyList(),
    val movies: PosterBrowseIndex = PosterBrowseIndex(),
    val series: PosterBrowseIndex = PosterBrowseIndex(),
    val liveIndex: PosterBrowseIndex = PosterBrowseIndex(),
    val homeFavorites: List<Channel> = emptyList()
)

// Items named in the saved JSON order come first in that order; the rest follow in input order.
internal fun <T> applyBrowseOrder(
    input: List<T>,
    saved: String?,
    id: (T) -> String
): List<T> {
    /**
     * Blank or empty saved orders return the input list itself.
     */
    if (saved.isNullOrBlank() || saved == "[]") return input
    /**
     * Malformed JSON yields no names, so the input comes back unchanged.
     */
    val names = runCatching {
        val arr = JSONArray(saved)
        List(arr.length()) { arr.optString(it) }
    }.getOrDefault(emptyList())
    if (names.isEmpty()) return input
    /**
     * A name listed twice keeps its later position, since associate keeps the last value per key.
     */
    val rank = names.withIndex().associate { it.value to it.index }
    return input
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<T>> { rank[id(it.value)] ?: names.size + it.index }
                .thenBy { it.index }
        )
        .map { it.value }
}

internal fun prepareBrowseCatalog(
    input: List<Channel>,
    hidden: Set<String>,
    orders: Map<String, String>,
    movieSort: String,
    seriesSort: String,
    favorites: Set<String>,
    history: List<HistoryEntry>,
    liveSort: String = "Source order",
    check: () -> Unit = {}
): PreparedBrowseCatalog {
    val live = ArrayList<Channel>()
    val movies = ArrayList<Channel>()
    val series = ArrayList<Channel>()
    input.forEachIndexed { index, channel ->
        // Give the caller a chance to cancel while splitting large playlists.
        if (index % 512 == 0) check()
        // Series is tested first, so a channel that also passes isMovie goes to series.
        when {
            channel.isSeries() -> series += channel
            channel.isMovie() -> movies += channel
            else -> live += channel
        }
    }
    val favoriteItems = ArrayList<Channel>()
    val movieIndex = prepareIndex(
        check, hidden, orders, favorites, favoriteItems, history, movies, "Movies", movieSort
    )
    val seriesIndex = prepareIndex(
        check, hidden, orders, favorites, favoriteItems, history, series, "Series", seriesSort
    )
    check()
    val liveIndex = prepareIndex(
        check, hidden, orders, favorites, favoriteItems, history, live, "Live", liveSort
    )
    return PreparedBrowseCatalog(
        input, live, movieIndex, seriesIndex, liveIndex, favoriteItems
    )
}

private fun prepareIndex(
    check: () -> Unit,
    hidden: Set<String>,
    orders: Map<String, String>,
    favorites: Set<String>,
    favoriteSink: ArrayList<Channel>,
    history: List<HistoryEntry>,
    items: List<Channel>,
    kind: String,
    sort: String
): PosterBrowseIndex {
    check()
    // Hidden keys look like "Movies|Group|" or "Movies|Item|" followed by the URI-encoded group or
    // url.
    val visible = if (hidden.isEmpty()) items else items.filterNot { item ->
        "${kind}|Group|${Uri.encode(item.group)}" in hidden ||
            "${kind}|Item|${Uri.encode(item.url)}" in hidden
    }
    val groupCounts = visible.groupingBy { it.group }.eachCount()
    val groupNames = applyBrowseOrder(providerGroupNames(visible), orders["${kind}|Group"]) { it }
    // Movies and series apply the saved item order before sortedMedia; live sorts first and then
    // applies liveQuickOrder with all saved orders.
    val ordered = when {
        kind != "Live" -> sortedMedia(
            applyBrowseOrder(visible, orders["${kind}|Item"]) { it.url },
            sort
        )
        else -> liveQuickOrder(sortedMedia(visible, sort), orders)
    }
    // The first pass counts each source's groups, and the second rebuilds each map in saved group
    // order, with 0 for any group lacking a count.
    val sourceGroupCounts = HashMap<String, MutableMap<String, Int>>()
    visible.forEach { sourceGroupCounts.getOrPut(it.sourceId) { linkedMapOf() }[it.group] =
        (sourceGroupCounts[it.sourceId]?.get(it.group) ?: 0) + 1 }
    visible.groupBy { it.sourceId }.forEach { (id, sourceItems) ->
        val counts = sourceGroupCounts[id].orEmpty()
        sourceGroupCounts[id] = applyBrowseOrder(providerGroupNames(sourceItems), orders["${kind}|Group"]) { it }
            .associateWithTo(linkedMapOf<String, Int>()) { counts[it] ?: 0 }
    }
    val visibleFavorites =
        if (favorites.isEmpty()) emptyList() else visible.filter { isSavedFavorite(it, favorites) }
    // The shared sink gets favorites in visible order, not in the sorted order.
    favoriteSink += visibleFavorites
    val favoriteItems =
        when {
            // When ordering returned the same list object, the earlier favorites are reused;
            // otherwise favorites are filtered again so they follow ordered.
            ordered !== visible -> if (favorites.isEmpty()) emptyList() else ordered.filter {
                isSavedFavorite(it, favorites)
            }
            else -> visibleFavorites
        }.let { items ->
            // Live favorites then follow the order saved by Favorite Live Channels Sort.
            if (kind == "Live") applyBrowseOrder(items, orders["LiveFavorites|Item"]) { it.url } else items
        }
    return PosterBrowseIndex(
        visible, ordered, groupNames, groupCounts, sourceGroupCounts, favoriteItems,
        resolveSourceHistory(history, visible)
    )
}
