/*
 * Builds and reads string keys for playlist sources and their groups, filters channels by those
 * keys and by a search query, and turns channels into rows for a collapsible category list. A
 * group key adds the URL-encoded group name after the source id. playlistCategoryRows emits one
 * row per source, then one row per group for each expanded source.
 */
package com.cymevia.player

import java.net.URLDecoder
import java.net.URLEncoder

internal fun sourceCategoryKey(sourceId: String) = "playlist-source:$sourceId"
internal fun groupCategoryKey(sourceId: String, group: String) =
    "playlist-category:$sourceId:${URLEncoder.encode(group, "UTF-8")}"

internal fun categorySourceId(key: String): String? = when {
    key.startsWith("playlist-source:") -> key.removePrefix("playlist-source:")
    // URL encoding keeps ':' out of the group part, so the first colon after the prefix ends the
    // source id.
    key.startsWith("playlist-category:") -> key.removePrefix("playlist-category:").substringBefore(':')
    else -> null
}

internal fun originalCategoryName(key: String): String? =
    if (key.startsWith("playlist-category:")) runCatching {
        URLDecoder.decode(key.removePrefix("playlist-category:").substringAfter(':'), "UTF-8")
    }.getOrNull() else null

internal fun matchesPlaylistCategory(item: Channel, key: String): Boolean {
    if (key == "All") return true
    // A key with neither prefix is matched as a bare group name across all sources.
    val source = categorySourceId(key) ?: return item.group == key
    // A source key, or a group part that fails to decode, gives null here, so every channel of
    // that source matches.
    return item.sourceId == source && (originalCategoryName(key)?.let { item.group == it } ?: true)
}

internal fun matchesPlaylistQuery(item: Channel, query: String): Boolean {
    val q = query.trim()
    return q.isEmpty() || item.name.contains(q, true) || item.group.contains(q, true) ||
        item.sourceName.contains(q, true)
}

internal fun playlistCategoryRows(
    entries: List<Channel>,
    sources: List<SavedSource>,
    expandedSourceIds: Collection<String>,
    orderGroups: (List<String>) -> List<String>
): List<PlaylistCategoryRow> {
    val entriesBySource = entries.groupBy { it.sourceId }
    return buildList {
        for (source in sources) {
            val sourceEntries = entriesBySource[source.id].orEmpty()
            val expanded = source.id in expandedSourceIds
            add(PlaylistCategoryRow(
                sourceCategoryKey(source.id), source.name, sourceEntries.size,
                source.id, null, expanded
            ))
            if (expanded) {
                val counts = sourceEntries.groupingBy { it.group }.eachCount()
                for (group in orderGroups(providerGroupNames(sourceEntries))) {
                    // Names that orderGroups returns but no entry of this source has are skipped.
                    counts[group]?.let {
                        add(PlaylistCategoryRow(
                            groupCategoryKey(source.id, group), group, it, source.id, group, false
                        ))
                    }
                }
            }
        }
    }
}

internal fun providerGroupNames(entries: List<Channel>): List<String> {
    // Each group keeps the provider order of its first entry.
    val firstOrder = LinkedHashMap<String, Int?>()
    entries.forEach { item ->
        if (!firstOrder.containsKey(item.group)) firstOrder[item.group] = item.providerGroupOrder
    }
    // Groups with no provider order sort last, and sortedWith is stable, so ties keep first-seen
    // order: A=2, B=null, C=1 gives C, A, B.
    return firstOrder.keys.sortedWith(compareBy { firstOrder[it] ?: Int.MAX_VALUE })
}
