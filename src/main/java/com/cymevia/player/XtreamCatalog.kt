/*
 * Talks to an Xtream-style provider API over JSON: it checks the account, streams the live, movie
 * and series catalogs into an M3U cache file, and turns a series info response into episode
 * entries. Every request goes through xcJson, which opens the response, wraps it in a bounded
 * reader, runs a streaming JsonReader callback and requires the document to end there.
 * downloadXtreamCatalog validates the account first. Then, for each section, it fetches the
 * category map before the stream array, so group names and order are known when each record
 * becomes a Channel and is written by writeXtreamEntry. IDs and extensions pass through xcId and
 * xcExtension before they enter a URL, and the diagnostic report is published whether the download
 * succeeds or fails.
 */
package com.cymevia.player

import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.IOException
import java.io.Reader
import java.io.Writer
import java.net.URLEncoder

// Requests the three catalogs the app uses, keeps only the compatible fields
// and writes one entry at a time into the normalized M3U cache.
private val catalogFields = setOf(
    "category_id", "category_name", "stream_id", "series_id", "name", "stream_icon",
    "cover", "rating", "rating_5based", "added", "last_modified", "num", "epg_channel_id",
    "tv_archive", "tv_archive_duration", "container_extension"
)

/**
 * Top-level keys kept from each episode object; movie_image, plot and duration can also come from
 * the nested info object through a separate set.
 */
private val episodeFields = setOf(
    "id", "title", "episode_num", "season", "container_extension", "movie_image", "plot", "duration"
)

/**
 * Form encoding: a space becomes "+", a literal "+" becomes %2B and reserved characters are
 * percent-escaped, so "a b/c" gives "a+b%2Fc".
 */
internal fun xcQuery(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Example: "p w+" encodes to "p+w%2B" and then becomes "p%20w%2B"; the replace only touches pluses
 * produced from spaces.
 */
private fun xcPath(value: String): String {
    // Credentials are path segments: a space becomes %20, while a literal plus
    // stays escaped.
    return xcQuery(value).replace("+", "%20")
}

// Provider catalogs must supply numeric content IDs. Rejecting all other values
// prevents a malformed or malicious API response from manipulating the request
// path or query string through an ID such as "1/../account".
internal fun xcId(value: String): String = value.takeIf { it.matches(Regex("[0-9]{1,20}")) }.orEmpty()

/**
 * The value is kept only if it has 1 to 10 ASCII letters or digits, so "mkv" passes, while "" or
 * "m3u8?x=1" returns the fallback.
 */
private fun xcExtension(value: String, fallback: String): String =
    value.takeIf { it.matches(Regex("[A-Za-z0-9]{1,10}")) } ?: fallback

// Accepts any scalar type and leaves numeric conversion to the caller; other
// values are skipped.
private fun JsonReader.scalar(): String = when (peek()) {
    // nextString gives a number's literal text, so 12.0 arrives as "12.0", and a later toIntOrNull
    // on it yields null.
    JsonToken.STRING, JsonToken.NUMBER -> nextString()
    // Booleans become "true" or "false", which is why the auth and tv_archive checks accept "true"
    // alongside "1".
    JsonToken.BOOLEAN -> nextBoolean().toString()
    else -> { skipValue(); "" }
}

/**
 * Copies only the listed keys into a fresh map and skips every other value, including nested ones;
 * a repeated key keeps its last value, and a listed key holding an object or array is stored as
 * "".
 */
private fun JsonReader.record(fields: Set<String>): Map<String, String> {
    if (peek() != JsonToken.BEGIN_OBJECT) throw PlaylistReadException("Provider API returned an invalid catalog entry")
    val out = HashMap<String, String>()
    beginObject()
    while (hasNext()) {
        val name = nextName()
        if (name in fields) out[name] = scalar() else skipValue()
    }
    endObject()
    return out
}

private fun <T> xcJson(url: String, read: JsonReader.() -> T): T {
    val response = openPlaylistResponse(url, true)
    try {
        val reader = response.body?.charStream()
            ?: throw PlaylistReadException("Provider API returned no response body")
        // Because use is inline, the return inside it leaves xcJson directly with the parsed
        // value.
        JsonReader(XtreamBoundedReader(reader)).use { json ->
            val value = json.read()
            // This rejects a body that has further content after the expected value.
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw PlaylistReadException("Provider API returned trailing data")
            }
            return value
        }
    } catch (e: PlaylistReadException) {
        // Rethrown unchanged so its specific message is not replaced by the generic ones below.
        throw e
    } catch (e: IOException) {
        throw PlaylistReadException("Provider API response could not be read")
    } catch (e: IllegalStateException) {
        // Android's JsonReader throws IllegalStateException when a begin or next call meets a
        // different token than expected.
        throw PlaylistReadException("Provider API returned an unexpected response")
    } finally {
        // The response is closed on success and on every failure path.
        response.close()
    }
}

// Checks the user_info block of the account response: auth must be set and the
// status, when present, must be Active.
fun testXtreamAccount(account: XtreamAccount): String {
    // The lambda's last expression is its result: auth "1" with no status gives true, auth "true"
    // with status "Expired" gives false, and a missing user_info gives false.
    val authorised = xcJson(account.api("")) {
        if (peek() != JsonToken.BEGIN_OBJECT) throw PlaylistReadException("Provider API returned no account information")
        var authenticated = ""
        var status = ""
        beginObject()
        while (hasNext()) {
            // A user_info that is not an object is skipped; if the key appears twice, the later
            // block wins.
            if (nextName() == "user_info" && peek() == JsonToken.BEGIN_OBJECT) {
                val user = record(setOf("auth", "status"))
                authenticated = user["auth"].orEmpty()
                status = user["status"].orEmpty()
            } else skipValue()
        }
        endObject()
        (authenticated == "1" || authenticated == "true") &&
            (status.isBlank() || status.equals("Active", ignoreCase = true))
    }
    if (!authorised) {
        // The new line is appended to the previously published report rather than replacing it.
        PlaylistConnectionDiagnostics.publish(
            PlaylistConnectionDiagnostics.lastReport + "Account validation: not authorized as active\n"
        )
        throw PlaylistReadException("Provider API did not authorize an active account")
    }
    PlaylistConnectionDiagnostics.publish(
        PlaylistConnectionDiagnostics.lastReport + "Account validation: authenticated; catalog and playback checked separately\n"
    )
    return "Connection OK · Xtream API account verified"
}

/**
 * Each element is converted and handed to consume as soon as it is read, so the whole array is
 * never held in memory.
 */
private fun xcArray(account: XtreamAccount, action: String, consume: (Map<String, String>) -> Unit) {
    xcJson(account.api(action)) {
        if (peek() != JsonToken.BEGIN_ARRAY) throw PlaylistReadException("Provider API did not return the requested catalog")
        beginArray()
        var count = 0
        while (hasNext()) {
            // The pre-increment lets exactly 2,000,000 entries through; the next one throws.
            if (++count > 2_000_000) throw PlaylistReadException("Provider API catalog exceeds the safe entry limit")
            consume(record(catalogFields))
        }
        endArray()
    }
}

private fun xcCategories(account: XtreamAccount, section: String): Map<String, String> {
    val categories = LinkedHashMap<String, String>()
    val budget = PlaylistMemoryBudget()
    // The action is built from the section name, for example "vod" gives get_vod_categories.
    xcArray(account, "get_${section}_categories") { fields ->
        budget.check()
        // The count is checked before each entry, including ones with blank or repeated IDs.
        if (categories.size >= 50_000) {
            throw PlaylistReadException("Provider returned too many categories")
        }
        val id = fields["category_id"].orEmpty()
        // Blank IDs are dropped; a repeated ID overwrites the name but keeps its first position in
        // the LinkedHashMap.
        if (id.isNotBlank()) categories[id] = fields["category_name"].orEmpty()
    }
    return categories
}

/**
 * For user "a b", kind live, id 7 and extension ts, this gives base/live/a%20b/password/7.ts; a
 * blank extension adds no dot.
 */
private fun xcStream(account: XtreamAccount, kind: String, id: String, extension: String): String =
    "${account.base}/$kind/${xcPath(account.user)}/${xcPath(account.password)}/$id" +
        if (extension.isBlank()) "" else ".$extension"

/**
 * Quotes and line breaks become spaces, so a value cannot close its attribute or start a new M3U
 * line.
 */
private fun cleanAttribute(value: String) = value.replace('"', ' ').replace('\r', ' ').replace('\n', ' ')

private fun Writer.writeAttribute(name: String, value: String) {
    // Blank values omit the attribute, so optional fields turned into "" by orEmpty never appear.
    if (value.isNotBlank()) write(" $name=\"${cleanAttribute(value)}\"")
}

/**
 * Produces two lines, for example: #EXTINF:-1 group-title="News" tvg-chno="5",Channel 5, followed
 * by the URL; the attribute order is fixed.
 */
fun writeXtreamEntry(writer: Writer, item: Channel) = with(writer) {
    write("#EXTINF:-1")
    writeAttribute("group-title", item.group)
    writeAttribute("tvg-logo", item.logo)
    writeAttribute("tvg-id", item.epgId)
    writeAttribute("world4k-group-order", item.providerGroupOrder?.toString().orEmpty())
    writeAttribute("world4k-kind", item.contentKind)
    writeAttribute("xtream-series-id", item.seriesId)
    writeAttribute("stream-id", item.streamId)
    writeAttribute("rating", item.rating?.toString().orEmpty())
    writeAttribute("added", item.added)
    writeAttribute("tvg-chno", item.channelNumber?.toString().orEmpty())
    item.catchup?.let {
        writeAttribute("catchup", it.mode)
        writeAttribute("catchup-days", it.days.toString())
    }
    // Only line breaks are removed from the title; commas and quotes pass through unchanged.
    write(",${item.name.replace('\r', ' ').replace('\n', ' ')}\n")
    write("${item.url}\n")
}

fun downloadXtreamCatalog(account: XtreamAccount, target: File) {
    val diagnostics = StringBuilder("WORLD4K source connection report\n")
    diagnostics.append("Mode: Xtream API catalog\n")
    try {
        // testXtreamAccount publishes its own report, which the catch block below copies in if a
        // later step fails.
        testXtreamAccount(account)
        diagnostics.append("Account: authenticated\n")
        target.parentFile?.mkdirs()
        var entries = 0
        target.bufferedWriter().use { writer ->
            writer.write("#EXTM3U world4k-api=\"1\"\n")
            // The sections are processed in this fixed order, and each one writes its entries
            // straight into the same file.
            listOf(
                Triple("live", "get_live_streams", "Live"),
                Triple("vod", "get_vod_streams", "Movies"),
                Triple("series", "get_series", "Series")
            ).forEach { (section, action, kind) ->
                val categories = xcCategories(account, section)
                // Maps each category ID to its position in provider order, so keys [10, 3] give
                // {10: 0, 3: 1}.
                val categoryOrder = categories.keys.withIndex().associateBy({ it.value }, { it.index })
                // The running total is saved so the per-section count can be reported after the
                // array ends.
                val countBefore = entries
                xcArray(account, action) { fields ->
                    val idName = if (kind == "Series") "series_id" else "stream_id"
                    // A single missing or non-numeric ID aborts the whole download instead of
                    // skipping that entry.
                    val id = xcId(fields[idName].orEmpty())
                    if (id.isBlank()) {
                        throw PlaylistReadException("Provider API returned a missing or invalid content ID")
                    }
                    val streamKind = when (kind) { "Movies" -> "movie"; "Series" -> "series"; else -> "live" }
                    // Series entries get no extension, live entries always use ts, and movies use
                    // a validated container_extension or mp4.
                    val extension = if (kind == "Series") "" else if (kind == "Live") "ts"
                    else xcExtension(fields["container_extension"].orEmpty(), "mp4")
                    // The archive length is clamped: "400" becomes 365, while "-3" and non-numeric
                    // text become 0.
                    val catchupDays = fields["tv_archive_duration"]?.toIntOrNull()
                        ?.coerceIn(0, 365) ?: 0
                    // Catch-up is set only for live streams whose archive flag is "1" or "true"
                    // and whose clamped days are above 0.
                    val catchup = kind == "Live" && fields["tv_archive"] in listOf("1", "true") &&
                        catchupDays > 0
                    // Fallbacks: a missing name gives "Movies 42", a missing category name gives
                    // the section kind, a rating_5based of 4.5 gives a rating of 9.0, and added
                    // falls back to last_modified.
                    val item = Channel(
                        name = sequenceOf("name").mapNotNull { fields[it]?.takeIf(String::isNotBlank) }.firstOrNull()
                            ?: "$kind $id",
                        url = xcStream(account, streamKind, id, extension),
                        group = fields["category_id"]?.let(categories::get)?.takeIf(String::isNotBlank) ?: kind,
                        logo = sequenceOf("stream_icon", "cover").mapNotNull { fields[it]?.takeIf(String::isNotBlank) }.firstOrNull().orEmpty(),
                        rating = fields["rating"]?.toDoubleOrNull() ?: fields["rating_5based"]?.toDoubleOrNull()?.times(2),
                        added = sequenceOf("added", "last_modified").mapNotNull { fields[it]?.takeIf(String::isNotBlank) }.firstOrNull().orEmpty(),
                        channelNumber = fields["num"]?.toIntOrNull(),
                        catchup = if (catchup) CatchupInfo(mode = "xtream", days = catchupDays) else null,
                        streamId = if (kind == "Live") id else "",
                        epgId = fields["epg_channel_id"].orEmpty(),
                        contentKind = kind,
                        seriesId = if (kind == "Series") id else "",
                        providerGroupOrder = fields["category_id"]?.let(categoryOrder::get)
                    )
                    writeXtreamEntry(writer, item)
                    // The count spans all three sections, so the every-256 check below continues
                    // across section boundaries.
                    entries++
                    // Every 256 entries, stop on thread interruption or when the
                    // file has grown past the size limit.
                    if (entries % 256 == 0 &&
                        (Thread.currentThread().isInterrupted ||
                            target.length() > 536_870_912L)
                    ) {
                        throw PlaylistReadException("Provider catalog download interrupted or exceeds the safe size limit")
                    }
                }
                diagnostics.append("$kind: ${entries - countBefore} entries\n")
            }
        }
        // 536,870,912 bytes is 512 MiB; this check runs after the writer is closed, because the
        // periodic check runs only every 256 entries and before the final flush.
        if (target.length() > 536_870_912L) {
            throw PlaylistReadException("Provider catalog exceeds the safe size limit")
        }
        if (entries == 0) throw PlaylistReadException("Provider API returned no content in any section")
        diagnostics.append("Result: all three catalogs downloaded; playback is checked separately\n")
    } catch (e: Exception) {
        // Adds the last published report, which holds the account validation lines if that step
        // ran.
        diagnostics.append(PlaylistConnectionDiagnostics.lastReport)
        diagnostics.append("Result: API catalog could not be completed; previous cache retained\n")
        throw e
    } finally {
        // Always replaces the published report with this complete one, on success or failure.
        PlaylistConnectionDiagnostics.publish(diagnostics.toString())
    }
}

// Parses a series info response into episode entries ordered by season and
// episode, dropping repeated stream URLs.
fun parseXtreamEpisodes(reader: Reader, account: XtreamAccount, parent: Channel): List<Channel> {
    // Each episode is paired with its (season, number) key, which the final sort uses.
    val entries = mutableListOf<Pair<Pair<Int, Int>, Channel>>()
    val budget = PlaylistMemoryBudget()
    // 33,554,432 characters is 32 Mi, the cap applied to this reader.
    JsonReader(XtreamBoundedReader(reader, 33_554_432L)).use { json ->
        with(json) {
            beginObject()
            while (hasNext()) {
                if (nextName() != "episodes") {
                    skipValue()
                    continue
                }
                if (peek() != JsonToken.BEGIN_OBJECT) {
                    throw PlaylistReadException("Provider returned no season list")
                }
                beginObject()
                while (hasNext()) {
                    // Season keys such as "2" give fallback season 2; a non-numeric label gives 0.
                    val seasonLabel = nextName()
                    val fallbackSeason = seasonLabel.toIntOrNull() ?: 0
                    beginArray()
                    while (hasNext()) {
                        budget.check()
                        if (entries.size >= 100_000) {
                            throw PlaylistReadException("Provider series exceeds the safe episode limit")
                        }
                        val flat = HashMap<String, String>()
                        beginObject()
                        while (hasNext()) {
                            val field = nextName()
                            // Fields in the info object are merged into the same map, so whichever
                            // of info or the top-level key is read last wins.
                            if (field == "info" && peek() == JsonToken.BEGIN_OBJECT) {
                                flat.putAll(record(setOf("movie_image", "plot", "duration")))
                            } else if (field in episodeFields) flat[field] = scalar() else skipValue()
                        }
                        endObject()
                        val episodeId = xcId(flat["id"].orEmpty())
                        if (episodeId.isBlank()) throw PlaylistReadException("Provider episode ID is unavailable")
                        // A positive season field wins; otherwise the label's number is used.
                        val season = flat["season"]?.toIntOrNull()?.takeIf { it > 0 } ?: fallbackSeason
                        // A missing or non-numeric episode_num uses the overall parse position, so
                        // the third episode read across all seasons becomes 3.
                        val number = flat["episode_num"]?.toIntOrNull() ?: (entries.size + 1)
                        val title = flat["title"].orEmpty().ifBlank { parent.name }
                        val extension = xcExtension(flat["container_extension"].orEmpty(), "mp4")
                        // Season 1, episode 3 titled "Pilot" gives the name "S01 E03 · Pilot".
                        entries += (season to number) to parent.copy(
                            name = "S${season.toString().padStart(2, '0')} E${number.toString().padStart(2, '0')} · $title",
                            url = xcStream(account, "series", episodeId, extension),
                            logo = webMediaUrl(flat["movie_image"].orEmpty()).ifBlank { parent.logo },
                            contentKind = "Series",
                            seriesId = "",
                            parentSeriesUrl = parent.url,
                            seasonNumber = season,
                            episodeNumber = number,
                            overview = flat["plot"].orEmpty(),
                            durationText = flat["duration"].orEmpty(),
                            seriesTitle = parent.name
                        )
                    }
                    endArray()
                }
                endObject()
            }
            endObject()
            if (peek() != JsonToken.END_DOCUMENT) throw PlaylistReadException("Provider returned trailing series data")
        }
    }
    // The stable sort orders by season and then number, and distinctBy then keeps the first entry
    // for each URL in that sorted order.
    return entries.sortedWith(compareBy({ it.first.first }, { it.first.second }))
        .map { it.second }
        .distinctBy { it.url }
}
