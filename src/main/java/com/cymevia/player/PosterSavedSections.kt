/*
 * Filters a flat channel list for one poster section, picking favorites by callback, history
 * entries or a category unless searching, all also matching the query; history results follow
 * history position.
 */
package com.cymevia.player

internal fun posterSectionEntries(
    entries: List<Channel>,
    section: String,
    query: String,
    history: List<HistoryEntry>,
    isFavorite: (Channel) -> Boolean
): List<Channel> = entries.filter { channel ->
    when (section) {
        "Favorite" -> isFavorite(channel)
        "History" -> hasSourceHistory(channel, history)
        else -> query.isNotBlank() || matchesPlaylistCategory(channel, section)
    } && matchesPlaylistQuery(channel, query)
}.let { if (section == "History") it.sortedBy { channel -> sourceHistoryIndex(channel, history) } else it }
