/*
 * Groups catalog entries into ordered series episode queues and numbered movie-part collections,
 * and builds the captions shown on history cards. Series membership comes from the key in
 * `seriesHistoryInfo`, ordered by season then episode. Movie parts come from `moviePartInfo`,
 * which parses titles. Both paths drop duplicates by `mediaItemKey` and compare only items from
 * the same `sourceId`.
 */
package com.cymevia.player

/**
 * Returns the catalog entry whose media matches `parentSeriesUrl`, or the item itself when that
 * URL is blank or nothing in the catalog matches.
 */
internal fun historyDetailsItem(item: Channel, catalog: List<Channel>): Channel = if (item.parentSeriesUrl.isNotBlank()) catalog.firstOrNull { sameSourceMedia(item.sourceId, item.parentSeriesUrl, it) } ?: item else item

internal fun localSeriesEpisodes(item: Channel, catalog: List<Channel>): List<Channel> {
    val history = seriesHistoryInfo(item) ?: return emptyList()
    // Only entries with a blank `seriesId` count, and entries without a season or episode sort
    // last because they fall back to `Int.MAX_VALUE`.
    return catalog.asSequence()
        .filter { candidate -> candidate.sourceId == item.sourceId && candidate.seriesId.isBlank() && seriesHistoryInfo(candidate)?.key == history.key }
        .distinctBy(::mediaItemKey)
        .sortedWith(compareBy({ seriesHistoryInfo(it)?.season ?: Int.MAX_VALUE }, { seriesHistoryInfo(it)?.episode ?: Int.MAX_VALUE }))
        .toList()
}

/** Uses the loaded episodes when they contain the item; otherwise falls back to the local catalog. */
internal fun playbackEpisodeQueue(item: Channel, catalog: List<Channel>, loaded: List<Channel>): List<Channel> {
    val history = seriesHistoryInfo(item) ?: return emptyList()
    val base = loaded.filter { it.sourceId == item.sourceId && seriesHistoryInfo(it)?.key == history.key }
    // The loaded list is used only when it contains this item's URL, so a stale list from another
    // series is never used as the queue.
    val episodes = (base.takeIf { loadedQueue -> loadedQueue.any { sameSourceMedia(item.sourceId, item.url, it) } } ?: localSeriesEpisodes(item, catalog))
    return episodes.distinctBy(::mediaItemKey).sortedWith(compareBy({ seriesHistoryInfo(it)?.season ?: Int.MAX_VALUE }, { seriesHistoryInfo(it)?.episode ?: Int.MAX_VALUE }))
}

internal fun nextSeriesEpisode(item: Channel, loaded: List<Channel>): Channel? {
    // Because the catalog is empty, this uses only `loaded`; it returns null when the item is
    // missing or is the last episode.
    val episodes = playbackEpisodeQueue(item, emptyList(), loaded)
    val index = episodes.indexOfFirst { sameSourceMedia(item.sourceId, item.url, it) }
    return episodes.getOrNull(index + 1).takeIf { index >= 0 }
}
// Movie collections share one simple `(year) [part]` contract; series keep their own exact path.
private val movieYear = Regex("""\s*[\(\[\{](?:19|20)\d{2}[\)\]\}]\s*""")
/**
 * Example: "Saga Part 2" gives base "Saga", number 2. Roman numerals from II to X also match, in
 * any letter case.
 */
private val moviePart = Regex("""(?i)^(.*?)(?:\s*[-:·]?\s+(?:part|chapter|جزء|الجزء)\s*|\s+)([1-9]\d?|II|III|IV|V|VI|VII|VIII|IX|X)$""")
internal fun moviePartInfo(item: Channel): MoviePartInfo? {
    if (!isMovie(item) || isSeries(item)) return null
    val name = movieYear.replace(item.name, " ").trim()
    // A bracketed year is removed first, so "Saga (2001)" gives ("Saga", 1) because no part suffix
    // matches.
    val match = moviePart.matchEntire(name) ?: return MoviePartInfo(name, 1).takeIf { name.isNotBlank() }
    val base = match.groupValues[1].trim().trimEnd('-', ':', '·').trim()
    val number = match.groupValues[2].toIntOrNull() ?: mapOf("II" to 2, "III" to 3, "IV" to 4, "V" to 5, "VI" to 6, "VII" to 7, "VIII" to 8, "IX" to 9, "X" to 10)[match.groupValues[2].uppercase()] ?: return null
    return base.takeIf { it.isNotBlank() }?.let { MoviePartInfo(it, number) }
}
internal fun localMovieParts(item: Channel, catalog: List<Channel>): List<Channel> {
    val info = moviePartInfo(item) ?: return emptyList()
    val parts = catalog.filter { it.sourceId == item.sourceId && it.group == item.group && it.name.contains(info.base, ignoreCase = true) && moviePartInfo(it)?.base.equals(info.base, ignoreCase = true) }
        .distinctBy(::mediaItemKey).sortedWith(compareBy { moviePartInfo(it)?.number })
    // The list is returned only if at least two different part numbers are present; otherwise it
    // is empty.
    return parts.takeIf { result -> result.mapNotNull { moviePartInfo(it)?.number }.distinct().size > 1 }.orEmpty()
}
internal fun movieCollectionKey(item: Channel, parts: List<Channel>): String =
    if (parts.size < 2) "" else "movies:${item.group.trim().lowercase()}|${moviePartInfo(item)?.base.orEmpty().lowercase()}"
internal fun historyCardCaption(item: Channel, position: Long): String {
    if (isSeries(item)) return seriesHistoryCaption(item, position)
    if (item.collectionTitle.isBlank()) return ""
    // Movies get a caption only inside a collection, as "Part N", joined by " · " with any
    // non-blank text from `seriesHistoryCaption`.
    return listOfNotNull(moviePartInfo(item)?.number?.let { "Part $it" }, seriesHistoryCaption(item, position))
        .filter { it.isNotBlank() }.joinToString(" · ")
}
