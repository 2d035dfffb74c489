/*
 * Keeps a per-source watch history, newest first and capped at 100 entries wherever the list is
 * built, and maps it back onto the current channel catalog. recordSourceHistory builds an entry
 * from a played channel and puts it in front, dropping older entries with the same identity.
 * loadSourceHistory and encodeSourceHistory convert the list to and from a JSON array, with a
 * newline-separated URL list as the fallback. migrateSourceHistory attaches a source to entries
 * saved without one and rebuilds entries from matching catalog items. resolveSourceHistory turns
 * entries back into playable channels and drops those with no match, always comparing route keys
 * within the same sourceId.
 */
package com.cymevia.player

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

fun hasSourceHistory(item: Channel, history: List<HistoryEntry>): Boolean =
    sourceHistoryIndex(item, history) >= 0

/**
 * An entry matches when its sourceId equals the item's, and two nulls also match. Either its own
 * route key or the route key of its parent series URL must also equal the item's, so an item for a
 * whole series finds history saved for one of its episodes. Returns -1 when nothing matches.
 */
fun sourceHistoryIndex(item: Channel, history: List<HistoryEntry>): Int {
    if (history.isEmpty()) return -1
    val itemRouteKey = mediaRouteKey(item.url)
    return history.indexOfFirst {
        it.sourceId == item.sourceId && (it.routeKey == itemRouteKey ||
            (!it.parentUrl.isNullOrBlank() && mediaRouteKey(it.parentUrl) == itemRouteKey))
    }
}

// Dedup identity within a source: the movie collection, then the series,
// then the entry's own route (or its URL for entries without a source).
private fun historyIdentity(entry: HistoryEntry): Pair<String?, String?> =
    entry.sourceId to (
        entry.collectionKey.takeIf { it.isNotBlank() }
            ?: entry.seriesKey.takeIf { it.isNotBlank() }
            ?: if (entry.sourceId == null) entry.url else entry.routeKey
    )

private fun historyEntry(item: Channel, catalog: List<Channel> = emptyList()) = run {
    // The catalog is searched only when parentSeriesUrl is non-blank. With no match, or an empty
    // catalog, the title falls back to the item's own seriesTitle.
    val series = item.parentSeriesUrl
        ?.takeIf { it.isNotBlank() }
        ?.let { url -> catalog.firstOrNull { sameSourceMedia(item.sourceId, url, it) } }
    val title = series?.name ?: item.seriesTitle
    val info = seriesHistoryInfo(item, title)
    // Local movie parts decide the collection key and title stored on the entry.
    val localParts = if (isMovie(item)) localMovieParts(item, catalog) else emptyList()
    // episodeName stays empty for items that are neither series nor episodes with a parent URL.
    // collectionTitle is set only when local movie parts were found, so a movie with no parts
    // stores no collection title.
    HistoryEntry(
        sourceId = item.sourceId,
        url = item.url,
        parentUrl = item.parentSeriesUrl,
        episodeName = if (isSeries(item) || !item.parentSeriesUrl.isNullOrBlank()) item.name else "",
        seriesKey = info?.key ?: "",
        seriesTitle = info?.title ?: "",
        seasonNumber = info?.season,
        episodeNumber = info?.episode,
        collectionKey = movieCollectionKey(item, localParts),
        collectionTitle = if (localParts.isNotEmpty()) moviePartInfo(item)?.base.orEmpty() else "",
        contentKind = historyMediaKind(item),
    )
}

fun recordSourceHistory(
    history: List<HistoryEntry>,
    item: Channel,
    catalog: List<Channel> = emptyList(),
): List<HistoryEntry> {
    val entry = historyEntry(item, catalog)
    val identity = historyIdentity(entry)
    // The new entry goes first so that distinctBy, which keeps the first of each identity, prefers
    // it. Older entries are removed when they share its identity, its source and route key, or,
    // for entries without a source, its URL. Example: with 100 unrelated entries stored, the new
    // one makes 101 and take(100) drops the oldest, which is last.
    return (listOf(entry) + history.filterNot {
        historyIdentity(it) == identity ||
            (it.sourceId == item.sourceId && it.routeKey == entry.routeKey) ||
            (it.sourceId == null && it.url == item.url)
    })
        .distinctBy(::historyIdentity)
        .take(100)
}

fun migrateSourceHistory(
    history: List<HistoryEntry>,
    catalog: List<Channel>,
): List<HistoryEntry> {
    if (history.isEmpty()) return history
    // Entries without a source are the legacy ones. These two sets hold their route keys and URLs,
    // so the catalog pass below can record, for each one, which sourceIds (null included) carry
    // that route or URL.
    val legacyRouteKeys = history.filter { it.sourceId == null }.map { it.routeKey }.toSet()
    val legacyUrls = history.filter { it.sourceId == null }.map { it.url }.toSet()
    val itemsByRouteKey = mutableMapOf<String, MutableSet<String?>>()
    val itemsByUrl = mutableMapOf<String, MutableSet<String?>>()
    catalog.forEach { item ->
        val routeKey = mediaRouteKey(item.url)
        if (routeKey in legacyRouteKeys) {
            itemsByRouteKey.getOrPut(routeKey) { mutableSetOf() } += item.sourceId
        }
        if (item.url in legacyUrls) {
            itemsByUrl.getOrPut(item.url) { mutableSetOf() } += item.sourceId
        }
    }
    // Keeps catalog items whose route matches any entry route or any entry parent route, keyed by
    // source and route. When two items share a key, associateBy keeps the later one.
    val currentBySourceRoute = catalog
        .filter { mediaRouteKey(it.url).let { key -> key in history.map(HistoryEntry::routeKey).toSet() || key in history.mapNotNull(HistoryEntry::parentUrl).map(::mediaRouteKey).toSet() } }
        .associateBy { it.sourceId to mediaRouteKey(it.url) }
    val migrated = history.map { entry ->
        if (entry.sourceId != null) return@map entry
        // The URL match wins whenever one exists, even when it spans several sources; the route
        // match is used only when no item has the URL. A source is assigned only if exactly one
        // sourceId was found, so ambiguous entries stay legacy.
        val sourceIds = itemsByUrl[entry.url] ?: itemsByRouteKey[entry.routeKey]
        if (sourceIds != null && sourceIds.size == 1) entry.copy(sourceId = sourceIds.single()) else entry
    }.map { entry ->
        val currentItem = entry.sourceId?.let { currentBySourceRoute[it to entry.routeKey] }
        val currentSeries = entry.sourceId?.let { currentBySourceRoute[it to mediaRouteKey(entry.parentUrl)] }
        // An item matching the entry's own route is rebuilt against the catalog, keeping the
        // stored parent URL and series title when they are non-blank. If only the parent series
        // matches, an episode channel is built from the series channel with the entry's URL, name,
        // season and episode. That call passes no catalog, so no local movie parts are looked up.
        // Otherwise the entry is kept unchanged.
        if (currentItem != null) {
            historyEntry(
                currentItem.copy(
                    parentSeriesUrl = entry.parentUrl.takeIf(String::isNotBlank)
                        ?: currentItem.parentSeriesUrl,
                    seriesTitle = entry.seriesTitle.takeIf(String::isNotBlank)
                        ?: currentSeries?.name.orEmpty(),
                ),
                catalog,
            )
        } else if (currentSeries != null) {
            historyEntry(
                currentSeries.copy(
                    name = entry.episodeName.takeIf(String::isNotBlank) ?: currentSeries.name,
                    url = entry.url,
                    contentKind = "Series",
                    group = "",
                    parentSeriesUrl = currentSeries.url,
                    seasonNumber = entry.seasonNumber,
                    episodeNumber = entry.episodeNumber,
                    seriesTitle = currentSeries.name,
                ),
            )
        } else entry
    }
    // Rebuilt entries may now share an identity, so the first and newest one is kept and the list
    // is capped again.
    return migrated.distinctBy(::historyIdentity).take(100)
}

fun resolveSourceHistory(
    history: List<HistoryEntry>,
    catalog: List<Channel>,
): List<Channel> {
    if (history.isEmpty()) return emptyList()
    // Each entry yields two lookup keys, one for its own route and one for its parent's, in the
    // form matched against mediaItemKey. Catalog items from sources absent from the history are
    // skipped, and when keys repeat, toMap keeps the last item.
    val historyKeys = history.flatMap { entry ->
        listOf(
            "media-v3:${entry.sourceId}|${entry.routeKey}",
            "media-v3:${entry.sourceId}|${mediaRouteKey(entry.parentUrl)}",
        )
    }.toSet()
    val historySourceIds = history.map(HistoryEntry::sourceId).toSet()
    val currentItems = catalog
        .filter { historySourceIds.contains(it.sourceId) }
        .mapNotNull { item -> mediaItemKey(item).takeIf(historyKeys::contains)?.let { it to item } }
        .toMap()
    return history.mapNotNull { entry ->
        val item = currentItems["media-v3:${entry.sourceId}|${entry.routeKey}"]
            ?.let { existing ->
                // A stored collection title overrides the catalog's.
                if (entry.collectionTitle.isNotBlank())
                    existing.copy(collectionTitle = entry.collectionTitle)
                else existing
            }
            ?: currentItems["media-v3:${entry.sourceId}|${mediaRouteKey(entry.parentUrl)}"]
                ?.takeIf { entry.parentUrl.isNotBlank() }
                ?.let { series ->
                    runCatching {
                        // The series is used only when the entry has a non-blank parent URL. The
                        // rebuilt URL takes the series URL's raw authority, including any user
                        // info and port, and drops any fragment of the stored URL. If either URL
                        // fails to parse, or the stored path lacks "/series/", runCatching yields
                        // null and the entry is dropped.
                        val movieUrl = URI(series.url)
                        val historyMovieUrl = URI(entry.url)
                        require(historyMovieUrl.rawPath.orEmpty().contains("/series/"))
                        // Scheme and authority from the current series URL, path and query from the entry.
                        val urlWithFinalSourceCredentials = buildString {
                            append(movieUrl.scheme)
                            append("://")
                            append(movieUrl.rawAuthority)
                            append(historyMovieUrl.rawPath)
                            historyMovieUrl.rawQuery?.let { append("?").append(it) }
                        }
                        series.copy(
                            name = entry.episodeName.takeIf(String::isNotBlank) ?: series.name,
                            url = urlWithFinalSourceCredentials,
                            contentKind = "Series",
                            group = "",
                            parentSeriesUrl = series.url,
                            seasonNumber = entry.seasonNumber,
                            episodeNumber = entry.episodeNumber,
                            seriesTitle = entry.seriesTitle.takeIf(String::isNotBlank)
                                ?: series.name,
                        )
                    }.getOrNull()
                }
            ?: return@mapNotNull null
        item
    }.distinctBy { item ->
        val collection = item.collectionTitle.takeIf(String::isNotBlank)?.let {
            "movies:${item.group}|${it.lowercase()}"
        }
        // Duplicates collapse per source, keeping the first and newest match. Items with a
        // collection title collapse by group and lowercased title, then others by series key, then
        // by route key. For example, two parts of one collection in the same group resolve to one
        // row.
        item.sourceId to (collection ?: seriesHistoryInfo(item)?.key ?: mediaRouteKey(item.url))
    }
}

fun loadSourceHistory(raw: String?, legacy: String): List<HistoryEntry> {
    // A null raw value or any parse error gives null here, which selects the legacy fallback. A
    // valid but empty array gives an empty list and does not fall back.
    val decoded = runCatching {
        raw ?: return@runCatching null
        val array = JSONArray(raw)
        buildList {
            for (i in 0 until array.length()) {
                // Elements that are not objects are skipped, and optString turns missing text
                // fields into empty strings.
                val item = array.optJSONObject(i) ?: continue
                val url = item.optString("url")
                // sourceId is null when the key is missing, holds JSON null, is blank, or is the
                // text "null".
                val sourceId = item.takeIf { it.has("sourceId") && !it.isNull("sourceId") }
                    ?.optString("sourceId")
                    ?.takeUnless { it.isBlank() || it == "null" }
                if (url.isNotBlank()) {
                    // Missing or negative season and episode numbers become null.
                    add(
                        HistoryEntry(
                            sourceId = sourceId,
                            url = url,
                            parentUrl = item.optString("parentUrl"),
                            episodeName = item.optString("episodeName"),
                            seriesKey = item.optString("seriesKey"),
                            seriesTitle = item.optString("seriesTitle"),
                            seasonNumber = item.optInt("seasonNumber", -1).takeIf { it >= 0 },
                            episodeNumber = item.optInt("episodeNumber", -1).takeIf { it >= 0 },
                            collectionKey = item.optString("collectionKey"),
                            collectionTitle = item.optString("collectionTitle"),
                            contentKind = item.optString("contentKind"),
                        ),
                    )
                }
            }
        }.distinctBy(::historyIdentity).take(100)
    }.getOrNull()

    // The legacy form is one URL per line. Blank lines and repeats are dropped, at most 100 are
    // kept, and each becomes an entry without a source.
    return decoded
        ?: legacy.lines()
            .filter(String::isNotBlank)
            .distinct()
            .take(100)
            .map { HistoryEntry(sourceId = null, url = it) }
}

/**
 * Writes entries in list order and leaves out null sourceIds, blank text fields and null numbers,
 * which loadSourceHistory reads back as null, empty strings and null.
 */
fun encodeSourceHistory(history: List<HistoryEntry>): String = JSONArray().apply {
    history.forEach { entry ->
        put(
            JSONObject()
                .put("url", entry.url)
                .apply { entry.sourceId?.let { put("sourceId", it) } }
                .apply { if (entry.contentKind.isNotBlank()) put("contentKind", entry.contentKind) }
                .apply { if (entry.parentUrl.isNotBlank()) put("parentUrl", entry.parentUrl) }
                .apply { if (entry.episodeName.isNotBlank()) put("episodeName", entry.episodeName) }
                .apply {
                    // seriesTitle is written only together with a non-blank seriesKey, and
                    // collectionTitle only with a non-blank collectionKey, so a title saved
                    // without its key is lost on reload.
                    if (entry.seriesKey.isNotBlank()) {
                        put("seriesKey", entry.seriesKey)
                        put("seriesTitle", entry.seriesTitle)
                    }
                }
                .apply {
                    if (entry.collectionKey.isNotBlank()) {
                        put("collectionKey", entry.collectionKey)
                        put("collectionTitle", entry.collectionTitle)
                    }
                }
                .apply { entry.seasonNumber?.let { put("seasonNumber", it) } }
                .apply { entry.episodeNumber?.let { put("episodeNumber", it) } },
        )
    }
}.toString()
