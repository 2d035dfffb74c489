/*
 * Rewrites a live stream URL to the preferred HLS or MPEG-TS extension, and returns the URL
 * unchanged for any other preference, scheme or path, or on a parse failure.
 */
package com.cymevia.player

import java.net.URI
import java.util.Locale

// Swaps the extension of /live/.../<id>.ts|m3u8 stream paths to the preferred format.
internal fun liveStreamUrl(url: String, preference: String): String {
    val target = when (preference) {
        "HLS" -> "m3u8"
        "MPEG-TS" -> "ts"
        else -> return url
    }
    return runCatching {
        val uri = URI(url)
        if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")) return url
        val path = uri.rawPath ?: return url
        if (!Regex("^/live/[^/]+/[^/]+/[0-9]+\\.(ts|m3u8)$", RegexOption.IGNORE_CASE).matches(path)) return url
        val replacement = path.substringBeforeLast('.', path) + "." + target
        // The path is located after "://", so the scheme is never matched and the query text stays
        // untouched; /live/a/b/12.ts becomes /live/a/b/12.m3u8.
        val pathStart = url.indexOf(path, url.indexOf("://") + 3)
        if (pathStart < 0) url else url.replaceRange(pathStart, pathStart + path.length, replacement)
    }.getOrDefault(url)
}
