/*
 * Derives VOD browse values from channels: a series identity made of the source id plus the series
 * key, or the media item key when there is none, a watch progress fraction, the cards of a Saved
 * section, and favorite lookup and toggling. Series are matched by identity, so favorites, Saved
 * rows and toggles act on a whole series family rather than one episode.
 */
package com.cymevia.player

private val YEAR_RE = Regex("\\b(?:19|20)\\d{2}\\b")

fun vodSeriesIdentity(item: Channel): String =
    "${item.sourceId}|${seriesHistoryInfo(item)?.key ?: mediaItemKey(item)}"

fun vodProgress(item: Channel, positions: Map<String, Long>, durations: Map<String, Long>): Float {
    val pos = savedPosition(item, positions)
    val dur = savedPosition(item, durations)
    // Zero hides the bar below 3 s, without a duration, or at 95 % or more; e.g. 30 000 of 60 000
    // ms gives 0.5.
    if (pos < 3_000 || dur <= 0L || pos >= dur * 0.95) return 0f
    return (pos.toFloat() / dur).coerceIn(0f, 1f)
}

fun vodSavedRows(
    index: PosterBrowseIndex,
    section: String,
    episodes: List<Channel>,
    positions: Map<String, Long>,
    durations: Map<String, Long>,
): List<VodSavedRow> {
    // A favorited series is swapped for its history entry, so the card shows the episode last
    // watched.
    val source = when (section) {
        "Episodes" -> episodes
        "Favorite" -> index.favorites
            .distinctBy(::vodSeriesIdentity)
            .map { item ->
                if (!isSeries(item)) item
                else index.history.firstOrNull { vodSeriesIdentity(it) == vodSeriesIdentity(item) } ?: item
            }
        else -> index.history
    }.distinctBy { if (section == "Episodes") mediaItemKey(it) else vodSeriesIdentity(it) }
    return source.map { item ->
        val title = if (section == "Episodes" || !isSeries(item)) item.name else seriesHistoryCardTitle(item)
        val detail = if (isSeries(item)) seriesHistoryCaption(item, savedPosition(item, positions))
            else YEAR_RE.find(item.name)?.value.orEmpty()
        // Blank parts are dropped, so a card with no year still shows the source name alone,
        // without a separator.
        VodSavedRow(item, title, listOf(detail, item.sourceName).filter { it.isNotBlank() }.joinToString(" · "),
            vodProgress(item, positions, durations))
    }
}

fun vodIsFavorite(item: Channel, index: PosterBrowseIndex): Boolean =
    index.favorites.any { vodSeriesIdentity(it) == vodSeriesIdentity(item) }

fun toggleVodFavorite(item: Channel, catalog: List<Channel>, saved: Set<String>): Set<String> {
    if (!isSeries(item)) return toggleSavedFavorite(item, saved)
    val identity = vodSeriesIdentity(item)
    val family = catalog.filter { vodSeriesIdentity(it) == identity }
    val enabled = family.filter { isSavedFavorite(it, saved) }
    // If any family member is saved, all of them are toggled off, so the series stops being a
    // favorite.
    if (enabled.isNotEmpty()) return enabled.fold(saved) { out, row -> toggleSavedFavorite(row, out) }
    val details = historyDetailsItem(item, catalog)
    // Prefers the details item when it carries series data, then any family member.
    val representative = details.takeIf { it.parentSeriesUrl.isNotBlank() || it.seriesId.isNotBlank() }
        ?: family.firstOrNull() ?: details
    return toggleSavedFavorite(representative, saved)
}

/** True when a key must first reveal the VOD rail: it is hidden or remote mode is off. */
fun vodNeedsReveal(visible: Boolean, remoteMode: Boolean): Boolean = !visible || !remoteMode
