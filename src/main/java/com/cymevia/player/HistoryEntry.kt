/*
 * Describes one history item, with series and collection fields defaulting to empty or null.
 */
package com.cymevia.player

data class HistoryEntry(
    val sourceId: String?, val url: String,
    val parentUrl: String = "", val episodeName: String = "",
    val seriesKey: String = "", val seriesTitle: String = "",
    val seasonNumber: Int? = null, val episodeNumber: Int? = null,
    val collectionKey: String = "", val collectionTitle: String = "",
    val contentKind: String = ""
) {
    /**
     * Derived at construction and, not being a constructor parameter, left out of equals and
     * hashCode.
     */
    val routeKey: String = mediaRouteKey(url)
}
