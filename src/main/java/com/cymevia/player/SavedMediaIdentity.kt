/*
 * Derives the keys under which favorites and watch positions are stored, then reads, migrates and
 * toggles entries under them. A route key keeps only a URL's path and query, and a scoped key adds
 * the item's sourceId, so one stream listed by two sources is stored separately. Older entries may
 * be raw http URLs or bare route keys. Lookups accept every form, and the migrate functions
 * rewrite an entry to a scoped key only when the catalog matches exactly one item.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URI

internal fun mediaRouteKey(url: String): String {
    // A URL that fails to parse yields null here and falls to the legacy key below.
    val uri = runCatching { URI(url.trim()) }.getOrNull()
    val path = uri?.rawPath.orEmpty()
    if (uri?.host.isNullOrBlank() || path.isBlank()) return "legacy:${url.trim()}"
    return "stream-v2:${path.trimEnd(*charArrayOf())}${uri?.rawQuery?.let { "?$it" }.orEmpty()}"
}

internal fun mediaItemKey(item: Channel): String =
    "media-v3:${item.sourceId}|${mediaRouteKey(item.url)}"

internal fun sameSourceMedia(sourceId: String?, url: String, item: Channel): Boolean =
    sourceId == item.sourceId && mediaRouteKey(url) == mediaRouteKey(item.url)

/**
 * Prefers the scoped key, then the raw URL key left from before migration, else 0.
 */
internal fun savedPosition(item: Channel, positions: Map<String, Long>): Long =
    positions[mediaItemKey(item)] ?: positions[item.url] ?: 0L

// Moves URL-keyed positions to source-scoped keys when exactly one catalog item matches.
internal fun migrateWatchKeys(saved: Map<String, Long>, catalog: List<Channel>): Map<String, Long> {
    // Only keys beginning with "http", in any case, count as unmigrated.
    val legacyKeys = saved.keys.filter { it.startsWith("http", ignoreCase = true) }.toSet()
    if (legacyKeys.isEmpty()) return saved
    val legacyRoutes = legacyKeys.map(::mediaRouteKey).toSet()
    val exact = mutableMapOf<String, MutableSet<String>>()
    val routed = mutableMapOf<String, MutableSet<String>>()
    catalog.forEach { item ->
        val route = mediaRouteKey(item.url)
        // Skips catalog items that match no legacy key by raw URL or by route.
        if (route !in legacyRoutes && item.url !in legacyKeys) return@forEach
        val scoped = mediaItemKey(item)
        if (item.url in legacyKeys) exact.getOrPut(item.url) { mutableSetOf() }.add(scoped)
        if (route in legacyRoutes) routed.getOrPut(route) { mutableSetOf() }.add(scoped)
    }
    val migrated = saved.toMutableMap()
    saved.forEach { (legacy, position) ->
        if (!legacy.startsWith("http", ignoreCase = true)) return@forEach
        val orphaned =
            exact[legacy] ?: routed[mediaRouteKey(legacy)] ?: return@forEach
        // When several items share the route, the entry is left alone because it cannot tell them
        // apart.
        if (orphaned.size != 1) return@forEach
        val scoped = orphaned.single()
        // An existing scoped position wins, but the legacy key is still dropped.
        if (!migrated.containsKey(scoped)) migrated[scoped] = position
        migrated.remove(legacy)
    }
    // Returns the original map when nothing changed.
    return if (migrated == saved) saved else migrated
}

internal fun migrateScopedFavorites(saved: Set<String>, catalog: List<Channel>): Set<String> {
    if (saved.none { it.startsWith("http", ignoreCase = true) || it.startsWith("stream-v2:") }) return saved
    val orphaned = mutableMapOf<String, MutableSet<String>>()
    catalog.forEach { item ->
        val route = mediaRouteKey(item.url)
        // Collects every item whose raw URL or bare route key is saved, grouped by route.
        if (item.url !in saved && route !in saved) return@forEach
        orphaned.getOrPut(route) { mutableSetOf() }.add(mediaItemKey(item))
    }
    val migrated = saved.toMutableSet()
    orphaned.forEach { (route, matches) ->
        if (matches.size == 1) {
            migrated.add(matches.single())
            migrated.remove(route)
            migrated.removeAll { it.startsWith("http", ignoreCase = true) && mediaRouteKey(it) == route }
        }
    }
    return if (migrated == saved) saved else migrated
}

internal fun isSavedFavorite(item: Channel, saved: Set<String>): Boolean {
    if (saved.isEmpty()) return false
    val route = mediaRouteKey(item.url)
    // Checks the scoped key, built the same way as mediaItemKey, then the raw URL and route forms.
    return "media-v3:${item.sourceId}|$route" in saved || item.url in saved || route in saved
}

internal fun toggleSavedFavorite(item: Channel, saved: Set<String>): Set<String> {
    val scoped = mediaItemKey(item)
    val currentlySaved = isSavedFavorite(item, saved)
    val route = mediaRouteKey(item.url)
    // Clears all stored forms for this route first, so toggling off also removes old keys.
    val withoutOld = saved.filterNotTo(mutableSetOf()) {
        it == scoped || it == route || (it.startsWith("http", ignoreCase = true) && mediaRouteKey(it) == route)
    }
    return if (currentlySaved) withoutOld else withoutOld + scoped
}

/**
 * Toggles the channel in the saved favorites and stores them under "favorites". Nothing is written
 * once a recovery has restored other preferences since this screen was entered.
 */
internal fun toggleFavorite(
    prefs: SharedPreferences,
    recoveredGenerationAtEntry: Long,
    favorites: MutableState<Set<String>>,
    channel: Channel,
) {
    if (!recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) return
    favorites.value = toggleSavedFavorite(channel, favorites.value)
    prefs.edit().putStringSet("favorites", favorites.value).apply()
}
