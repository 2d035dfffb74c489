/*
 * Finds the series, title, season and episode behind a catalog item for history cards. Explicit
 * item fields take priority over numbers matched from the name. Items that share a parent series
 * URL, or a group and title, share one key.
 */
package com.cymevia.player

private val seasonEpisodePattern = Regex("")
private val crossEpisodePattern = Regex("")

private fun cleanSeriesTitle(value: String): String =
    value.trim().trim(*charArrayOf())

internal fun seriesHistoryInfo(item: Channel, parentTitle: String = item.seriesTitle): SeriesHistoryInfo? {
    // Returns null for items that are neither series nor linked to a parent series.
    if (!isSeries(item) && item.parentSeriesUrl.isBlank()) return null
    // The second pattern is tried only when the first finds nothing.
    val season = seasonEpisodePattern.findAll(item.name).toList().ifEmpty {
        crossEpisodePattern.findAll(item.name).toList()
    }
    val match = season.firstOrNull()
    val seasonNumber = item.seasonNumber ?: match?.groupValues?.getOrNull(1)?.toIntOrNull()
    val episodeNumber = item.episodeNumber ?: match?.groupValues?.getOrNull(2)?.toIntOrNull()
    // Without a parent title, it uses the text before the first match, or else the text after it
    // up to the next match.
    val title = parentTitle.ifBlank {
        match?.let {
            cleanSeriesTitle(item.name.substring(0, it.range.first)).ifBlank {
                cleanSeriesTitle(item.name.substring(it.range.last + 1, season.getOrNull(1)?.range?.first ?: item.name.length))
            }
        }.orEmpty()
    }
    val parentUrl = item.parentSeriesUrl.ifBlank { item.takeIf { it.seriesId.isNotBlank() }?.url.orEmpty() }
    // A parent URL route takes priority. Otherwise group and title are lowercased, and with
    // neither there is no entry.
    val key = when {
        parentUrl.isNotBlank() -> "parent:${mediaRouteKey(parentUrl)}"
        match != null && title.isNotBlank() ->
            "title:${item.group.trim().lowercase()}|${title.lowercase()}"
        else -> return null
    }
    return SeriesHistoryInfo(key, title.ifBlank { item.name }, seasonNumber, episodeNumber)
}

internal fun seriesHistoryCardTitle(item: Channel): String = seriesHistoryInfo(item)?.title ?: item.name

/**
 * The position is in milliseconds: 125000 gives "2:05", and minutes are not wrapped into hours.
 */
internal fun seriesHistoryCaption(item: Channel, position: Long): String =
    listOf(
        seriesHistoryInfo(item)?.episodeLabel.orEmpty(),
        if (position > 0L) "${position / 60000}:${(position / 1000 % 60).toString().padStart(2, '0')}" else "",
    )
        .filter { it.isNotBlank() }
        .joinToString("")
