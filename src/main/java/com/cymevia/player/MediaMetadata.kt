/*
 * Turns a details JSON response into MediaMetadata and supplies helpers for URL checks, trailer
 * links, season grouping and resume choice. Parsing first collects wanted fields from the nested
 * "info" or "movie_data" objects into one map. It then resolves each metadata field from alias
 * keys in a fixed order of preference.
 */
package com.cymevia.player

import android.util.JsonReader
import android.util.JsonToken
import java.io.Reader
import java.net.URI
import java.util.Locale

/**
 * Metadata block of a details response. Every field defaults to empty.
 */
data class MediaMetadata(
    val title: String = "",
    val plot: String = "",
    val genre: String = "",
    val year: String = "",
    val director: String = "",
    val cast: String = "",
    val rating: String = "",
    val duration: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val trailer: String = "",
)

fun parseMediaMetadata(input: Reader): MediaMetadata {
    val values = LinkedHashMap<String, String>()
    val wanted = setOf("name", "o_name", "plot", "description", "genre", "releasedate", "releaseDate", "year",
        "director", "cast", "actors", "rating", "rating_5based", "duration", "duration_secs", "cover",
        "movie_image", "cover_big", "backdrop_path", "youtube_trailer", "trailer", "trailer_url")
    JsonReader(XtreamBoundedReader(input, 33_554_432L)).use { reader ->
        if (reader.peek() != JsonToken.BEGIN_OBJECT) throw PlaylistReadException("Provider returned invalid details")
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // If both objects are present, a field in the later one overwrites the value taken
            // from the earlier one.
            if (name in listOf("info", "movie_data") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                while (reader.hasNext()) {
                    val field = reader.nextName()
                    if (field !in wanted) { reader.skipValue(); continue }
                    if (field == "backdrop_path" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                        var url = ""
                        reader.beginArray()
                        // Only the first array string that webMediaUrl accepts is kept, and
                        // non-string elements are skipped.
                        while (reader.hasNext()) if (reader.peek() == JsonToken.STRING) { val candidate = reader.nextString(); if (url.isEmpty() && webMediaUrl(candidate).isNotEmpty()) url = candidate } else reader.skipValue()
                        reader.endArray()
                        if (url.isNotBlank()) values[field] = url
                        continue
                    }
                    // Numbers are read as their text through nextString, while objects, arrays,
                    // booleans and null are skipped.
                    if (reader.peek() != JsonToken.STRING && reader.peek() != JsonToken.NUMBER) { reader.skipValue(); continue }
                    val value = reader.nextString().trim()
                    // The literal text "null" is treated as missing.
                    if (value.isNotBlank() && value != "null") values[field] = value
                }
                reader.endObject()
            } else reader.skipValue()
        }
        reader.endObject()
        // Anything after the top-level object makes the whole response fail.
        if (reader.peek() != JsonToken.END_DOCUMENT) throw PlaylistReadException("Provider returned trailing details data")
    }
    /**
     * Returns the first listed key with a non-blank value, so value("name", "o_name") uses o_name
     * only when name is absent.
     */
    fun value(vararg keys: String): String = keys.firstNotNullOfOrNull { key -> values[key]?.takeIf(String::isNotBlank) }.orEmpty()
    val duration = value("duration_secs").toLongOrNull()?.takeIf { it > 0 }
    /**
     * Year keeps four characters ("2019-05-10" gives "2019"), rating_5based "4.5" doubles to
     * "9.0", and duration_secs 5400 gives "90 min".
     */
    return MediaMetadata(value("name", "o_name"), value("plot", "description"), value("genre"), value("year", "releasedate", "releaseDate").take(4), value("director"), value("cast", "actors"), value("rating").ifBlank { value("rating_5based").toDoubleOrNull()?.times(2)?.toString().orEmpty() },
        value("duration").ifBlank { duration?.let { "${it / 60} min" }.orEmpty() }, webMediaUrl(value("movie_image", "cover_big", "cover")), webMediaUrl(value("backdrop_path")), playableTrailerUrl(value("youtube_trailer", "trailer_url", "trailer")))
}

fun webMediaUrl(value: String): String = runCatching {
    val url = URI(value.trim())
    // Only http or https URLs with a host pass, and unparsable input gives "".
    if (url.scheme?.lowercase(Locale.ROOT) in listOf("https", "http") && !url.host.isNullOrBlank()) value.trim() else ""
}.getOrDefault("")

fun playableTrailerUrl(value: String): String {
    val trailer = value.trim()
    // An 11-character token such as "abcDEF12345" becomes a YouTube watch link, and anything else
    // must be a web URL.
    if (trailer.matches(Regex("[A-Za-z0-9_-]{11}"))) return "https://www.youtube.com/watch?v=$trailer"
    return webMediaUrl(trailer)
}

/**
 * Uses seasonNumber, else a leading "S2 E5" style name gives 2, else season 1.
 */
fun episodeSeason(item: Channel): Int =
    item.seasonNumber ?: Regex("""^S([0-9]+)\s+E[0-9]+""", RegexOption.IGNORE_CASE).find(item.name)?.groupValues?.get(1)?.toIntOrNull() ?: 1

/**
 * Seasons come out in ascending order.
 */
fun episodeSeasons(episodes: List<Channel>): Map<Int, List<Channel>> = episodes.groupBy(::episodeSeason).toSortedMap()

/**
 * History order wins: the first entry whose source and route key match an episode with a positive
 * saved position. Otherwise it takes the first such episode from the parent's source.
 */
fun resumeSeriesEpisode(parent: Channel, episodes: List<Channel>, positions: Map<String, Long>, history: List<HistoryEntry>): Channel? {
    val byKey = episodes.associateBy { it.sourceId to mediaRouteKey(it.url) }
    return history.firstNotNullOfOrNull { entry ->
        byKey[entry.sourceId to mediaRouteKey(entry.url)]?.takeIf { savedPosition(it, positions) > 0L }
    } ?: episodes.firstOrNull { it.sourceId == parent.sourceId && savedPosition(it, positions) > 0L }
}
