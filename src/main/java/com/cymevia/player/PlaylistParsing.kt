package com.cymevia.player

/**
 * Reads M3U lines into entries of one source: each #EXTINF line takes the next line that is not a
 * directive as its stream URL. Reads back every attribute writeXtreamEntry writes; the #EXTM3U
 * header's catch-up attributes are inherited by every entry.
 */
fun parseM3uLines(
    lines: Sequence<String>,
    sourceId: String,
    sourceName: String,
    check: () -> Unit,
    requireMinimumStream: Boolean = false,
): List<Channel> {
    val entries = ArrayList<Channel>()
    var header: CatchupInfo? = null
    var info: String? = null
    var extGroup = ""
    for (raw in lines) {
        val line = raw.trim()
        when {
            line.isEmpty() -> Unit
            line.startsWith("#EXTM3U", true) -> header = parseCatchupAttributes(line)
            line.startsWith("#EXTINF", true) -> { info = line; extGroup = "" }
            line.startsWith("#EXTGRP:", true) -> extGroup = line.substringAfter(':').trim()
            // #EXTVLCOPT, #KODIPROP and every other directive or comment is skipped.
            line.startsWith("#") -> Unit
            info != null -> {
                val entry = info
                info = null
                if (requireMinimumStream && !isStreamAddress(line)) continue
                check()
                entries += m3uEntry(entry, line, extGroup, header, sourceId, sourceName)
            }
        }
    }
    return entries
}

/** The single legacy playlist kept under "playlist". */
fun parseM3u(text: String): List<Channel> =
    parseM3uLines(text.lineSequence(), "legacy", "Current playlist", PlaylistMemoryBudget()::check)

private fun m3uEntry(info: String, url: String, extGroup: String, header: CatchupInfo?, sourceId: String, sourceName: String): Channel {
    val end = attributesEnd(info)
    val attributes = if (end >= 0) info.substring(0, end) else info
    fun attribute(name: String) = playlistAttribute(attributes, name).trim()
    val title = if (end >= 0) info.substring(end + 1).trim() else ""
    return Channel(
        name = title.ifBlank { attribute("tvg-name") },
        url = url,
        group = attribute("group-title").ifBlank { extGroup },
        logo = attribute("tvg-logo"),
        rating = attribute("rating").toDoubleOrNull(),
        added = attribute("added"),
        channelNumber = attribute("tvg-chno").toIntOrNull(),
        sourceId = sourceId,
        sourceName = sourceName,
        catchup = parseCatchupAttributes(attributes, header),
        streamId = attribute("stream-id"),
        epgId = attribute("tvg-id"),
        contentKind = attribute("world4k-kind"),
        seriesId = attribute("xtream-series-id"),
        providerGroupOrder = attribute("world4k-group-order").toIntOrNull(),
    )
}

/** A stream address names its scheme, as in http://, rtmp:// or udp://, and something after it. */
private fun isStreamAddress(url: String): Boolean {
    val scheme = url.substringBefore("://", "")
    return scheme.isNotEmpty() && scheme.first().isLetter() &&
        scheme.all { it.isLetterOrDigit() || it in "+.-" } && url.length > scheme.length + 3
}
