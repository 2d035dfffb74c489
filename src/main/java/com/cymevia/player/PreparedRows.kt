/*
 * Builds the rows for one level of the live list: sources with their summed group counts, the
 * groups of one source, or the channels of the active category.
 */
package com.cymevia.player

internal fun preparedRows(
    level: LiveListLevel,
    binding: LiveBrowseBinding,
    sourceId: String?,
    current: Channel?,
    activeCategory: String,
): List<LiveDeckRow> = when (level) {
    LiveListLevel.GROUPS -> {
        // Names from binding.sources override index entry names for the same id, because the
        // right-hand map of + wins.
        val names = (binding.index.entries.associate { it.sourceId to it.sourceName } + binding.sources.associate { it.id to it.name })
        // Rows follow the order of binding.sources, and ids missing there get -1, so they sort
        // first.
        binding.index.sourceGroups.map { (id, groups) ->
            LiveDeckRow(
                key = sourceCategoryKey(id),
                name = names[id] ?: "Current playlist",
                sourceId = id,
                count = groups.values.sum(),
            )
        }.sortedBy { row -> binding.sources.indexOfFirst { it.id == row.sourceId } }
    }
    LiveListLevel.BOUQUETS -> {
        // Falls back to the current channel's source, then to the first indexed source.
        val sourceKey = sourceId ?: current?.sourceId ?: binding.index.sourceGroups.keys.firstOrNull()
        val groups = binding.index.sourceGroups[sourceKey].orEmpty()
        groups.map { (group, count) ->
            LiveDeckRow(
                key = if (binding.sources.isEmpty() && binding.index.sourceGroups.size == 1) {
                    // A bare group name is used as the key only when there are no sources and
                    // exactly one indexed source.
                    group
                } else {
                    groupCategoryKey(sourceKey.orEmpty(), group)
                },
                name = group,
                sourceId = sourceKey.orEmpty(),
                count = count,
            )
        }
    }
    LiveListLevel.CHANNELS -> binding.index.select(activeCategory, "").mapIndexed { index, channel ->
        val identity = mediaItemKey(channel)
        // The trailing index keeps keys distinct when the same channel and group appear more than
        // once.
        LiveDeckRow("$identity|${channel.group}|$index", channel.name, channel, channel.logo, channel.sourceId)
    }
}
