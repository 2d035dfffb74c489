/*
 * Models one playlist entry and classifies it as movie or series from its explicit kind, falling
 * back to the stream URL path when that kind is blank.
 */
package com.cymevia.player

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

/** Section of an entry that carries no kind: read from the stream URL path, as Xtream links name it. */
private fun urlPathKind(url: String): String = runCatching {
    /**
     * Malformed URLs throw here and hit the empty default, so they count as neither kind.
     */
    val path = java.net.URI(url).path.orEmpty()
    when {
        // Series is tested first, so a path with both segments counts as Series.
        path.contains("/series/", true) -> "Series"
        path.contains("/movie/", true) -> "Movies"
        else -> ""
    }
}.getOrDefault("")

fun isMovie(channel: Channel): Boolean =
    channel.contentKind == "Movies" || channel.contentKind.isBlank() && urlPathKind(channel.url) == "Movies"

/**
 * A series or parent-series id wins even over a contentKind of Movies.
 */
fun isSeries(channel: Channel): Boolean =
    channel.contentKind == "Series" || channel.seriesId.isNotBlank() || channel.parentSeriesUrl.isNotBlank() ||
        channel.contentKind.isBlank() && urlPathKind(channel.url) == "Series"

/**
 * Distinct JVM names keep these from clashing with the static top-level functions that take a
 * Channel.
 */
@JvmName("channelIsMovie")
fun Channel.isMovie(): Boolean = isMovie(this)

@JvmName("channelIsSeries")
fun Channel.isSeries(): Boolean = isSeries(this)
