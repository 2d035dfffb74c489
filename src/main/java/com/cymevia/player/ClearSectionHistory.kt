/*
 * Removes one section's entries from watch history by inferring each entry's kind, then stores the
 * result. clearSectionHistory uses recorded fields first, then catalog items that share a legacy
 * entry's route, then the URL path. clearHistorySection checks the recovery generation, updates
 * the state and persists it.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URI

private val sectionKinds = listOf("Live", "Movies", "Series")

/** Keeps every section except the selected one. Old URL-path rows are conservatively route-matched. */
fun clearSectionHistory(
    history: List<HistoryEntry>,
    catalog: List<Channel>,
    section: String,
): List<HistoryEntry> {
    // Any other section name throws IllegalArgumentException.
    require(section in sectionKinds)
    // A URL that can't be parsed gives null; series is checked before movie, then live.
    fun kindFromUrl(url: String): String? = runCatching {
        val path = URI(url).path.orEmpty()
        when {
            path.contains("/series/", true) -> "Series"
            path.contains("/movie/", true) -> "Movies"
            path.contains("/live/", true) -> "Live"
            else -> null
        }
    }.getOrNull()

    // Route keys of entries with no recorded kind, parent, series or collection; only these need a
    // catalog scan.
    val legacyRoutes = history.asSequence()
        .filter {
            it.contentKind.isBlank() &&
                it.parentUrl.isBlank() &&
                it.seriesKey.isBlank() &&
                it.collectionKey.isBlank()
        }
        .map { it.routeKey }
        .toSet()
    val keyToMedia = HashMap<String, Channel>()
    val legacyRouteKinds = HashMap<String, MutableSet<String>>()
    if (legacyRoutes.isNotEmpty()) {
        for (item in catalog) {
            val route = mediaRouteKey(item.url)
            if (route in legacyRoutes) {
                keyToMedia[mediaItemKey(item)] = item
                legacyRouteKinds.getOrPut(route) { HashSet() } += historyMediaKind(item)
            }
        }
    }

    fun kindOf(entry: HistoryEntry): String? {
        val media = keyToMedia["media-v3:${entry.sourceId}|${entry.routeKey}"]
        // A recorded contentKind wins. A route shared by catalog items of two kinds is ambiguous,
        // so singleOrNull falls back to the URL path, and an entry whose kind stays null is kept.
        return when {
            entry.contentKind in sectionKinds -> entry.contentKind
            media != null -> historyMediaKind(media)
            entry.parentUrl.isNotBlank() || entry.seriesKey.isNotBlank() -> "Series"
            entry.collectionKey.isNotBlank() -> "Movies"
            else -> legacyRouteKinds[entry.routeKey]?.singleOrNull() ?: kindFromUrl(entry.url)
        }
    }

    return history.filterNot { kindOf(it) == section }
}

/**
 * Series is tested first, so an item that matches both counts as Series.
 */
fun historyMediaKind(item: Channel): String = when {
    isSeries(item) -> "Series"
    isMovie(item) -> "Movies"
    else -> "Live"
}

/**
 * Clears one section ("Live", "Movies" or "Series") of the stored history and returns how many
 * entries were removed. Nothing is cleared once a recovery has restored other preferences since
 * this screen was entered.
 */
internal fun clearHistorySection(
    history: MutableState<List<HistoryEntry>>,
    channels: MutableState<List<Channel>>,
    prefs: SharedPreferences,
    recoveredGenerationAtEntry: Long,
    section: String,
): Int {
    // A stale generation returns 0 and leaves the state and prefs untouched.
    if (!recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) return 0
    val before = history.value
    val after = clearSectionHistory(before, channels.value, section)
    history.value = after
    // apply writes asynchronously, after the in-memory state has already changed.
    prefs.edit().putString("history_sources_v2", encodeSourceHistory(after)).apply()
    // Filtering only removes entries, so the size difference is the number cleared.
    return before.size - after.size
}
