package com.cymevia.player

/**
 * Only name, url and group are required. Data-class equality compares every field, so entries
 * sharing a url but differing elsewhere stay distinct.
 */
data class Channel(
    val name: String,
    val url: String,
    val group: String,
    val logo: String = "",
    val rating: Double? = null,
    val added: String = "",
    val channelNumber: Int? = null,
    val sourceId: String = "legacy",
    val sourceName: String = "Current playlist",
    val catchup: CatchupInfo? = null,
    val streamId: String = "",
    val epgId: String = "",
    val contentKind: String = "",
    val seriesId: String = "",
    val parentSeriesUrl: String = "",
    val providerGroupOrder: Int? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val overview: String = "",
    val durationText: String = "",
    val seriesTitle: String = "",
    val collectionTitle: String = ""
)
