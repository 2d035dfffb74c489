/*
 * Reads IPTV playlist #EXTINF lines for channel names and catch-up settings, and builds playback
 * URLs for past programmes. parseCatchupAttributes turns a line's attributes into a CatchupInfo.
 * archivePlaybackUrl then uses that CatchupInfo, an XtreamAccount taken from the channel URL by
 * xtreamAccount, and a numeric id from archiveStreamId. Xtream modes produce a /timeshift/ path,
 * and the other modes fill a template with epoch-second values and start-time fields.
 * downloadArchiveJson fetches a provider response as text, with timeouts and a size cap.
 */
package com.cymevia.player

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

internal fun query(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Form encoding writes a space as "+", which a URL path would read as a literal plus, so it
 * becomes %20; a real "+" is already %2B at this point.
 */
private fun pathPart(value: String): String = query(value).replace("+", "%20")

private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

// Each name's pattern is compiled once, as a playlist reads the same few names on every entry.
private val attributePatterns = java.util.concurrent.ConcurrentHashMap<String, Regex>()

// Reads a quoted attribute value (name="..." or name='...') from an #EXTINF line; the value ends at
// the quote that opened it, so "Children's" keeps its apostrophe.
fun playlistAttribute(line: String, name: String): String =
    attributePatterns.getOrPut(name) { Regex("(?:^|\\s)${Regex.escape(name)}=([\"'])(.*?)\\1", RegexOption.IGNORE_CASE) }
        .find(line)?.groupValues?.get(2).orEmpty()

/**
 * Attributes on the line win over the inherited CatchupInfo. A mode of none, disabled or 0 turns
 * catch-up off even when the inherited value has it on.
 */
fun parseCatchupAttributes(line: String, inherited: CatchupInfo? = null): CatchupInfo? {
    val mode = playlistAttribute(line, "catchup").lowercase()
    if (mode in listOf("none", "disabled", "0")) {
        return null
    }
    val template = playlistAttribute(line, "catchup-source").ifBlank { inherited?.template.orEmpty() }
    // Days come from the first listed attribute that holds a positive integer, so catchup-days="0"
    // tvg-rec="7" gives 7.
    val rawDays = listOf("catchup-days", "tvg-rec", "timeshift")
        .asSequence()
        .mapNotNull { name -> playlistAttribute(line, name).toIntOrNull()?.takeIf { it > 0 } }
        .firstOrNull() ?: inherited?.days ?: 0
    // With no mode given, a template implies "default" and a day count alone implies "shift". For
    // example, tvg-rec="3" alone yields CatchupInfo("shift", "", 3), and an empty result means no
    // catch-up.
    val resolvedMode = mode.ifBlank { inherited?.mode ?: if (template.isNotBlank()) "default" else if (rawDays > 0) "shift" else "" }
    return if (resolvedMode.isBlank()) null else CatchupInfo(resolvedMode, template, rawDays.coerceAtLeast(0))
}

/**
 * Any parse error or failed require becomes null through runCatching.
 */
fun xtreamAccount(value: String): XtreamAccount? = runCatching {
    val parsed = URI(value)
    val scheme = parsed.scheme?.lowercase()
    val host = parsed.host
    require(scheme in listOf("http", "https") && !host.isNullOrBlank())
    val origin = "${parsed.scheme}://${parsed.rawAuthority}"
    val path = parsed.rawPath.orEmpty()
    if (path.substringAfterLast('/') in listOf("get.php", "player_api.php")) {
        val values = parsed.rawQuery.orEmpty().split('&').associate { item ->
            item.substringBefore('=') to decode(item.substringAfter('=', ""))
        }
        val username = values["username"].orEmpty()
        val password = values["password"].orEmpty()
        require(username.isNotBlank() && password.isNotBlank())
        XtreamAccount("$origin${path.substringBeforeLast('/')}", username, password)
    } else {
        // Stream URLs carry the credentials as path segments: <base>/<type>/<user>/<password>/<id>
        val match = Regex("^(.*)/(?:live|movie|series)/([^/]+)/([^/]+)/[0-9]+(?:\\.[a-zA-Z0-9]+)?$")
            .matchEntire(path)
        match?.let {
            val prefix = it.groupValues[1]
            // A "+" in a path segment is literal, so it is protected as %2B before URLDecoder,
            // which would otherwise turn it into a space.
            XtreamAccount("$origin$prefix", decode(it.groupValues[2].replace("+", "%2B")), decode(it.groupValues[3].replace("+", "%2B")))
        }
    }
}.getOrNull()

/**
 * Prefers a numeric streamId, otherwise the last path segment without its extension, so
 * .../live/u/p/1234.ts gives "1234". The result is an empty string when neither is numeric.
 */
fun archiveStreamId(channel: Channel): String = (
    channel.streamId.takeIf { it.matches(Regex("[0-9]+")) }
        ?: runCatching {
            URI(channel.url).path.substringAfterLast('/').substringBefore('.')
                .takeIf { it.matches(Regex("[0-9]+")) }
        }.getOrNull()
    ).orEmpty()

fun archivePlaybackUrl(
    channel: Channel,
    start: Long,
    end: Long,
    now: Long,
    account: XtreamAccount? = xtreamAccount(channel.url),
    serverStart: String = "",
    zone: TimeZone = TimeZone.getTimeZone("UTC")
): String? {
    val catchup = channel.catchup ?: return null
    // The window must lie wholly in the past and, when days is set, must not start more than days
    // × 86,400 seconds before now.
    if (
        start < 0 ||
        end <= start ||
        start >= now ||
        end > now ||
        catchup.days > 0 && start < now - catchup.days * 86_400L
    ) {
        return null
    }
    val duration = end - start
    if (catchup.mode in listOf("xc", "xtream", "xtream-codes")) {
        val credentials = account ?: return null
        val streamId = archiveStreamId(channel).takeIf { it.isNotBlank() } ?: return null
        // Provider start time "yyyy-MM-dd HH:mm..." becomes "yyyy-MM-dd:HH-mm"
        val stamp = serverStart
            .takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")) }
            ?.take(16)
            ?.replace(' ', ':')
            ?.replace(Regex(":(\\d{2}):(\\d{2})$"), ":$1-$2")
            ?: SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
                this.timeZone = zone
            }.format(Date(start * 1_000L))
        val extension = if (runCatching { URI(channel.url).path.endsWith(".m3u8") }.getOrDefault(false)) "m3u8" else "ts"
        // The minute count rounds up, so a 3,601-second window becomes 61.
        return "${credentials.base}/timeshift/${pathPart(credentials.user)}/${pathPart(credentials.password)}/${ceil(duration / 60.0).toInt()}/$stamp/$streamId.$extension"
    }
    var template = catchup.template
    // Shift mode without a template adds utc and lutc query parameters, joined with "&" when the
    // URL already has a query.
    if (catchup.mode == "shift" && template.isBlank()) {
        return channel.url + (if ('?' in channel.url) "&" else "?") +
            "utc=$start&lutc=$now"
    }
    if (template.isBlank() || catchup.mode !in listOf("default", "append", "shift", "flussonic")) {
        return null
    }
    // Numeric placeholders are filled before the date tokens; with start 1000, end 1600 and now
    // 2000, {duration}=600, {duration_min}=10 and {offset}=1000.
    mapOf(
        "utc" to start,
        "start" to start,
        "utcend" to end,
        "end" to end,
        "duration" to duration,
        "duration_min" to ceil(duration / 60.0).toInt(),
        "offset" to now - start,
        "lutc" to now
    ).forEach { (key, value) -> template = template.replace("{$key}", value.toString()) }
    // Each date token is the start time formatted in the given zone.
    mapOf("Y" to "yyyy", "m" to "MM", "d" to "dd", "H" to "HH", "M" to "mm", "S" to "ss")
        .forEach { (token, pattern) ->
            template = template.replace("{$token}", SimpleDateFormat(pattern, Locale.US).apply {
                this.timeZone = zone
            }.format(Date(start * 1_000L)))
        }
    // Any placeholder left unresolved makes the URL unusable
    if (template.contains(Regex("\\{[^}]+}"))) {
        return null
    }
    // In append mode the filled template is a suffix of the channel URL, and the joined result
    // must still have an http or https scheme.
    if (catchup.mode == "append") {
        template = channel.url + template
    }
    return if (runCatching { URI(template).scheme in listOf("http", "https") }.getOrDefault(false)) template else null
}

/**
 * Throws on a non-2xx status or on more than 16,777,216 characters, and disconnects in finally
 * whether it succeeds or fails.
 */
internal fun downloadArchiveJson(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 6_000
    connection.readTimeout = 10_000
    connection.useCaches = false
    return try {
        check(connection.responseCode in 200..299) { "Provider request unavailable" }
        connection.inputStream.bufferedReader().use { reader ->
            buildString {
                val buffer = CharArray(8_192)
                var read: Int
                while (reader.read(buffer).also { read = it } >= 0) {
                    // The size check runs before the append, so the builder never grows past the
                    // cap.
                    check(length + read <= 16_777_216) { "Provider response too large" }
                    append(buffer, 0, read)
                }
            }
        }
    } finally {
        connection.disconnect()
    }
}

// The display name follows the first comma that is not inside a quoted attribute value.
fun extinfDisplayName(line: String): String {
    val end = attributesEnd(line)
    // Falls back to "Channel" when there is no unquoted comma or the name after it is blank.
    return if (end < 0) "Channel" else line.substring(end + 1).trim().ifBlank { "Channel" }
}

// The index of the first comma that is not inside a quoted attribute value, or -1.
internal fun attributesEnd(line: String): Int {
    var quote: Char? = null
    line.forEachIndexed { index, character ->
        if (character == '"' || character == '\'') {
            // A quote of the other kind inside an open value counts as ordinary text, so 'a"b'
            // stays one value.
            quote = if (quote == null) character else if (quote == character) null else quote
        } else if (character == ',' && quote == null) {
            return index
        }
    }
    return -1
}
