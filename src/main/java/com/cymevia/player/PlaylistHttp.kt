/*
 * Cleans up a pasted playlist URL, then opens it with OkHttp, following up to five redirects by
 * hand and retrying with other User-Agent profiles when the server answers 403, 461 or 884. Each
 * handled outcome is added to a text report, which is published through
 * PlaylistConnectionDiagnostics before the function returns or throws PlaylistReadException. The
 * profile that worked is stored per scheme, host, port and mode in preferredPlaylistAgents, so
 * later calls try it first. Each call gets its own cookie jar, shared by all of its hops and
 * profiles. resolvePlaylistRedirect checks each Location target, and responseSummary turns each
 * response into one report line.
 */
package com.cymevia.player

import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Base client for every call; openPlaylistResponse derives a per-call client with newBuilder,
 * which keeps these timeouts and the disabled redirect handling.
 */
private val playlistHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .followRedirects(false) // redirects are followed manually so the trail can be reported
    .followSslRedirects(false)
    .build()

/**
 * Indexed by profile number: 0 adds no User-Agent header, so OkHttp's default applies; 2 is tried
 * only for plain playlists and 3 only in Xtream API mode. The index order must match the profile
 * names in the report line.
 */
private val playlistAgents = listOf(
    null, // default OkHttp client
    "WORLD4KPlayer/5.0",
    "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) WORLD4KPlayer/5.0 Mobile Safari/537.36",
    "IPTV Smarters Pro",
)

fun normalizePlaylistUrl(raw: String): String {
    val trimChar = { c: Char -> c.isWhitespace() || c.category == CharCategory.FORMAT }
    val trimmed = raw.trim(trimChar)
    val unquoted = if (trimmed.length >= 2 &&
        ((trimmed.first() == '"' && trimmed.last() == '"') ||
            (trimmed.first() == '\'' && trimmed.last() == '\''))
    ) trimmed.substring(1, trimmed.length - 1).trim(trimChar) else trimmed
    val compact = unquoted.filterNot { it == '\r' || it == '\n' || it == '\t' }
    // Text that does not parse as a URL gets an empty path, fails the get.php test and is returned
    // as compacted.
    val path = runCatching { URL(compact).path }.getOrDefault("")
    // Only get.php URLs get "&amp;" turned back into "&", and only before username, password, type
    // or output, e.g. "?username=a&amp;password=b" becomes "?username=a&password=b".
    if (!path.endsWith("/get.php", true)) return compact
    // The lookahead replaces only the "&amp;" and keeps the parameter name; matching ignores case,
    // so "&amp;USERNAME=" is rewritten too.
    return compact.replace(
        Regex("&amp;(?=(?:username|password|type|output)=)", RegexOption.IGNORE_CASE),
        "&",
    )
}

/**
 * Returns an open 2xx Response that the caller must close; redirect and rejected responses are
 * closed here.
 */
@Throws(PlaylistReadException::class)
fun openPlaylistResponse(rawUrl: String, xtreamApi: Boolean = false): Response {
    val report = StringBuilder().appendLine("WORLD4K source connection report")
    report.appendLine("Engine: OkHttp 4.12")
    val normalized = normalizePlaylistUrl(rawUrl)
    report.appendLine("Clipboard normalization: ${normalized != rawUrl}")
    val initialUrl = runCatching { URL(normalized) }.getOrNull()
    // java.net.URL also accepts schemes such as ftp or file, so the scheme is checked explicitly.
    if (initialUrl == null || initialUrl.protocol !in listOf("http", "https")) {
        report.appendLine("Result: Enter a valid HTTP or HTTPS source URL")
        PlaylistConnectionDiagnostics.publish(report.toString())
        throw PlaylistReadException("Enter a valid HTTP or HTTPS source URL")
    }

    // Set only when a hop ends on a non-redirect; every other way out of the hop loop throws, so
    // it is always set when read after that loop.
    lateinit var candidate: Response
    var lastStatus = 0
    val hostKey = "${initialUrl.protocol}://${initialUrl.host}:${initialUrl.port}" +
        if (xtreamApi) "|api" else "|m3u"
    val profileOrder = if (xtreamApi) listOf(1, 0, 3) else listOf(0, 1, 2)
    // A stored profile moves to the front, e.g. Xtream mode with 3 stored gives [3, 1, 0]; a
    // stored value outside this mode's list is ignored.
    val preferred = preferredPlaylistAgents[hostKey]?.takeIf { it in profileOrder }
    val ordered = listOf(preferred ?: profileOrder.first()) +
        profileOrder.filter { it != (preferred ?: profileOrder.first()) }
    if (xtreamApi) report.appendLine("Mode: Xtream API compatibility")
    // The fresh cookie jar lets cookies set on one hop or profile be sent on later requests of
    // this call only; in Xtream mode the 90-second call timeout also covers reading the body.
    val client = playlistHttpClient.newBuilder()
        .cookieJar(PlaylistSessionCookies())
        .apply { if (xtreamApi) callTimeout(90, TimeUnit.SECONDS) }
        .build()
    for (profile in ordered) {
        val urlTrail = linkedSetOf<String>()
        var currentUrl: URL = initialUrl
        // At most six requests per profile, so five redirects can be followed and a redirect
        // answer on hop 5 fails.
        for (hop in 0..5) {
            if (!urlTrail.add(currentUrl.toExternalForm())) {
                report.appendLine("Result: Source redirect loop detected")
                PlaylistConnectionDiagnostics.publish(report.toString())
                throw PlaylistReadException("Source redirect loop detected")
            }
            val resource = try {
                Request.Builder().url(currentUrl.toExternalForm())
                    .header("Accept", "*/*")
                    .apply { playlistAgents[profile]?.let { agent -> header("User-Agent", agent) } }
                    .apply {
                        if (xtreamApi) {
                            header("Accept", "application/json")
                            if (profile == 3) header("Accept-Encoding", "identity")
                        }
                    }
                    .build()
            } catch (e: IllegalArgumentException) {
                // OkHttp can reject a URL that java.net.URL accepted.
                report.appendLine("Result: Source URL contains invalid characters")
                PlaylistConnectionDiagnostics.publish(report.toString())
                throw PlaylistReadException("Source URL contains invalid characters")
            }
            val response = try {
                client.newCall(resource).execute()
            } catch (error: IOException) {
                // Only the exception class name is recorded, not its message.
                report.appendLine("Transport exception: ${error::class.java.simpleName}")
                report.appendLine("Result: Source connection failed; check the URL, network and provider")
                PlaylistConnectionDiagnostics.publish(report.toString())
                // A transport failure ends the whole call; no other profile is tried.
                throw PlaylistReadException(
                    "Source connection failed; check the URL, network and provider",
                )
            }
            report.appendLine("Profile ${listOf("standard", "app", "browser", "legacy-api")[profile]}, hop $hop: ${responseSummary(response)}")
            lastStatus = response.code
            // Any status outside this list, error or success, ends the hop loop and becomes the
            // candidate.
            if (lastStatus !in listOf(301, 302, 303, 307, 308)) {
                candidate = response
                break
            }
            // Location is read before close because the response is discarded.
            val nextLocation = response.header("Location")
            response.close()
            // Checked before the Location test, so a sixth redirect fails on the limit even if it
            // has no destination.
            if (hop == 5) {
                report.appendLine("Result: Source exceeded the redirect limit")
                PlaylistConnectionDiagnostics.publish(report.toString())
                throw PlaylistReadException("Source exceeded the redirect limit")
            }
            if (nextLocation.isNullOrBlank()) {
                report.appendLine("Result: Source redirect is missing its destination")
                PlaylistConnectionDiagnostics.publish(report.toString())
                throw PlaylistReadException("Source redirect is missing its destination")
            }
            currentUrl = try {
                resolvePlaylistRedirect(currentUrl, nextLocation)
            } catch (error: PlaylistReadException) {
                report.appendLine("Result: ${error.message.orEmpty()}")
                PlaylistConnectionDiagnostics.publish(report.toString())
                // The message from resolvePlaylistRedirect is reported, then rethrown unchanged.
                throw PlaylistReadException(error.message.orEmpty())
            }
        }
        if (candidate.isSuccessful) {
            // Clearing the whole map keeps it at no more than 128 hosts.
            if (preferredPlaylistAgents.size >= 128) preferredPlaylistAgents.clear()
            preferredPlaylistAgents[hostKey] = profile
            report.appendLine("Result: HTTP response received; playlist content checked separately")
            PlaylistConnectionDiagnostics.publish(report.toString())
            return candidate
        }
        // A challenge header stops all retries, whatever the status.
        val challenged = candidate.header("cf-mitigated").equals("challenge", true)
        candidate.close()
        if (challenged) {
            report.appendLine("Result: Provider returned a browser verification challenge; an app-compatible provider endpoint is required")
            PlaylistConnectionDiagnostics.publish(report.toString())
            throw PlaylistReadException(
                "Provider returned a browser verification challenge; an app-compatible provider endpoint is required",
            )
        }
        // Only these statuses move on to the next profile; a 404 on the first profile ends the
        // call without trying another.
        if (lastStatus !in listOf(403, 461, 884)) {
            report.appendLine("Result: Server returned HTTP $lastStatus")
            PlaylistConnectionDiagnostics.publish(report.toString())
            throw PlaylistReadException("Server returned HTTP $lastStatus")
        }
    }
    // Reached only when each profile ended with 403, 461 or 884; lastStatus holds the last
    // profile's code.
    report.appendLine("Result: Server returned HTTP $lastStatus after connection compatibility checks")
    PlaylistConnectionDiagnostics.publish(report.toString())
    throw PlaylistReadException("Server returned HTTP $lastStatus after connection compatibility checks")
}

@Throws(PlaylistReadException::class)
fun resolvePlaylistRedirect(current: URL, location: String): URL {
    val next = try {
        URL(current, location)
    } catch (e: Exception) {
        throw PlaylistReadException("Source returned an invalid redirect")
    }
    if (next.protocol !in listOf("http", "https")) {
        throw PlaylistReadException("Source returned an unsupported redirect")
    }
    if (current.protocol == "https" && next.protocol == "http") {
        throw PlaylistReadException("Source redirects HTTPS to insecure HTTP; use the provider's correct URL")
    }
    return next
}

// Summarizes a response for the diagnostics report without exposing page content.
private fun responseSummary(response: Response): String {
    // The first listed name found in the Server header wins; a missing header gives "other".
    val edge = response.header("Server").orEmpty().lowercase().let { value ->
        listOf("cloudflare", "nginx", "envoy", "apache", "litespeed")
            .firstOrNull(value::contains) ?: "other"
    }
    // mpegurl is tested first, so "application/vnd.apple.mpegurl" reports M3U.
    val type = response.header("Content-Type").orEmpty().lowercase().let {
        when {
            "mpegurl" in it -> "M3U"
            "json" in it -> "JSON"
            "html" in it -> "HTML"
            it.isEmpty() -> "unspecified"
            else -> "other"
        }
    }
    // Only error bodies are sampled; peekBody reads at most 2048 bytes without consuming them, and
    // the first matching rule wins, so an HTML page mentioning captcha reports "browser
    // challenge".
    val classification = if (response.isSuccessful) {
        "not sampled"
    } else {
        runCatching {
            val sample = response.peekBody(2048).string().lowercase()
            when {
                sample.isBlank() -> "empty"
                "challenge" in sample || "captcha" in sample -> "browser challenge"
                "expired" in sample -> "expiry message"
                "invalid password" in sample || "invalid username" in sample ||
                    "unauthorized" in sample -> "account rejection"
                "maximum connections" in sample || "connection limit" in sample ->
                    "connection limit message"
                "<html" in sample || "<!doctype" in sample -> "HTML message"
                else -> "text or binary message"
            }
        }.getOrDefault("unreadable")
    }
    return "HTTP ${response.code}; protocol=${response.protocol}; " +
        "server=$edge; type=$type; body=$classification"
}

/**
 * Host key to the index of the profile that last succeeded; the concurrent map lets simultaneous
 * calls read and write it.
 */
private val preferredPlaylistAgents = ConcurrentHashMap<String, Int>()
