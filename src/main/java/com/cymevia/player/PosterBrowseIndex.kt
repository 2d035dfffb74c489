/*
 * Holds a prepared view of one kind of channel (visible entries, their display order, group names
 * and counts, per-source group counts, favorites and history) and answers a browse page's queries
 * from it. categoryColumn builds the category list, switching to a per-source folder tree from
 * rows only when the entries span more than one source, and select turns a chosen category key
 * plus search text into the channels to show.
 */
package com.cymevia.player

data class PosterBrowseIndex(
    val entries: List<Channel> = emptyList(),
    val ordered: List<Channel> = emptyList(),
    val groups: List<String> = emptyList(),
    val groupCounts: Map<String, Int> = emptyMap(),
    val sourceGroups: Map<String, Map<String, Int>> = emptyMap(),
    val favorites: List<Channel> = emptyList(),
    val history: List<Channel> = emptyList()
) {
    /**
     * Each source gets a folder row whose count is the sum of its group counts, and only sources
     * whose id is in expanded also get one row per group, in the stored group order; a source
     * absent from sourceGroups yields a folder with count 0 and no group rows.
     */
    fun rows(sources: List<SavedSource>, expanded: Collection<String>): List<PlaylistCategoryRow> = sources.flatMap { source ->
        val groups = sourceGroups[source.id].orEmpty()
        val isExpanded = source.id in expanded
        buildList {
            add(PlaylistCategoryRow(sourceCategoryKey(source.id), source.name, groups.values.sum(), source.id, expanded = isExpanded))
            if (isExpanded) groups.forEach { (group, count) -> add(PlaylistCategoryRow(groupCategoryKey(source.id, group), group, count, source.id, group)) }
        }
    }

    /**
     * The keys of a page's category column, All, Favorite and History first, then the groups, or
     * with several sources one folder per source (see [rows]); with the folder and group rows by key.
     */
    fun categoryColumn(sources: List<SavedSource>, expanded: Collection<String>): Pair<List<String>, Map<String, PlaylistCategoryRow>> {
        // With one source or none the plain group names are used and the key map is empty; an
        // empty sources list also falls back to plain groups.
        val tree = if (sourceGroups.size > 1) rows(sources, expanded) else emptyList()
        return listOf("All", "Favorite", "History") + (if (tree.isEmpty()) groups else tree.map { it.key }) to tree.associateBy { it.key }
    }

    fun select(section: String, query: String): List<Channel> {
        val base = when (section) {
            "Favorite" -> favorites
            "History" -> history
            else -> ordered
        }
        // The three fixed sections without a search return their list as is, skipping the filter.
        if (query.isBlank() && section in listOf("All", "Favorite", "History")) return base
        val sourceId = categorySourceId(section)
        val original = originalCategoryName(section)
        // A nonblank query ignores the section and searches all of base; otherwise a null source
        // id means the key is compared to the group name, and a source key matches that source,
        // narrowed to one group when originalCategoryName gives one.
        return base.filter { channel ->
            (query.isNotBlank() || section in listOf("All", "Favorite", "History") ||
                if (sourceId == null) channel.group == section else channel.sourceId == sourceId && (original == null || channel.group == original)) &&
                matchesPlaylistQuery(channel, query)
        }
    }
}
