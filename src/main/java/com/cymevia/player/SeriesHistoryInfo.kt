/*
 * Holds a history entry's grouping key, title and optional numbers, and formats the numbers as a
 * label.
 */
package com.cymevia.player

internal data class SeriesHistoryInfo(
    val key: String,
    val title: String,
    val season: Int?,
    val episode: Int?,
) {
    /**
     * Empty unless both are set. Season 1, episode 5 gives "0105".
     */
    val episodeLabel: String
        get() = if (season != null && episode != null) {
            "${season.toString().padStart(2, '0')}${episode.toString().padStart(2, '0')}"
        } else {
            ""
        }
}
