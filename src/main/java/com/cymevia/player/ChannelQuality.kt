/*
 * Reads a channel name's single quality marker into a base name, label and rank, and groups
 * channels by that base. qualityFamilyKey adds the source id and the marker-stripped group, so
 * channelQualityVariants can list one channel's qualities. channelSourceVariants matches on the
 * base plus URL, EPG id or group. Both lists are sorted best rank first.
 */
package com.cymevia.player

/**
 * A token must not touch a letter or digit, so HD inside HDTV is ignored; FULL HD comes before HD
 * in the pattern so it matches as a whole.
 */
private val qualityToken = Regex(
    "(?<![\\p{L}\\p{N}])(2160P|1080P|1080I|720P|576P|480P|360P|4K|UHD|FHD|FULL[ _-]?HD|HD|SD|RAW|LQ)(?![\\p{L}\\p{N}])",
    RegexOption.IGNORE_CASE,
)

/**
 * Collapses runs of brackets and separators, so "bbc one [1080p]" with its token blanked becomes
 * "BBC ONE".
 */
private fun cleanQualityBase(value: String): String =
    value.uppercase().replace(Regex("[\\s\\[\\](){}|_\\-]+"), " ").trim()

fun qualityName(name: String): QualityName? {
    val matches = qualityToken.findAll(name).toList()
    if (matches.isEmpty()) return null
    val ranks = matches.map { match ->
        when (match.value.uppercase().replace(Regex("[ _-]"), "")) {
            "4K", "UHD" -> 2160
            "2160P" -> 2160
            "1080P", "FHD", "FULLHD" -> 1080
            "1080I" -> 1080
            "720P", "HD" -> 720
            "576P" -> 576
            "480P", "SD" -> 480
            "360P" -> 360
            "LQ" -> 240
            "RAW" -> 0
            else -> 360
        }
    }.distinct()
    // Non-RAW ranks must agree: "4K UHD" passes with 2160, while "HD 1080p" gives 720 and 1080 and
    // returns null.
    if (ranks.filter { it != 0 }.size > 1) return null

    val base = cleanQualityBase(qualityToken.replace(name, " "))
    if (base.isBlank()) return null

    // A RAW token takes precedence over any other quality marker.
    val rank = if (0 in ranks) 0 else ranks.single()
    val label = when (rank) {
        2160 -> "4K"
        1080 -> "Full HD"
        720 -> "HD"
        576 -> "SD 576p"
        480 -> "SD"
        240 -> "LQ"
        0 -> "RAW"
        else -> "360p"
    }
    return QualityName(base = base, label = label, rank = rank)
}

fun qualityFamilyKey(channel: Channel): String? {
    val parsed = qualityName(channel.name) ?: return null
    val group = cleanQualityBase(qualityToken.replace(channel.group, " "))
    return "${channel.sourceId}|$group|${parsed.base}"
}

/**
 * Names that don't parse rank 0, so they sort with RAW at the bottom.
 */
private fun rankOf(channel: Channel): Int = qualityName(channel.name)?.rank ?: 0

/**
 * Entries of the same quality family as [current], best quality first.
 * Empty unless the family spans at least two distinct qualities.
 */
fun channelQualityVariants(current: Channel, entries: List<Channel>): List<Channel> {
    val key = qualityFamilyKey(current) ?: return emptyList()
    // Duplicate URLs keep their first entry, and the stable sort keeps input order within a rank.
    // A family with only one distinct rank, where RAW counts as a rank, gives an empty list.
    return entries
        .filter { qualityFamilyKey(it) == key }
        .distinctBy { it.url }
        .sortedByDescending(::rankOf)
        .takeIf { list -> list.mapNotNull { qualityName(it.name)?.rank }.distinct().size > 1 }
        .orEmpty()
}

/** Same source and base channel name as [current], possibly with a different stream URL. */
fun channelSourceVariants(current: Channel, entries: List<Channel>): List<Channel> {
    val currentQuality = qualityName(current.name)
    val currentBase = currentQuality?.base ?: cleanQualityBase(current.name)
    // current is appended so it is never missing, but distinctBy keeps an earlier same-URL entry
    // from entries in its place.
    return (entries.filter { entry ->
        val q = qualityName(entry.name)
        val base = q?.base ?: cleanQualityBase(entry.name)
        entry.sourceId == current.sourceId &&
            base == currentBase &&
            (entry.url == current.url ||
                when {
                    // When current has an EPG id, an equal id matches and any other non-blank id
                    // rejects; otherwise the marker-stripped groups decide.
                    current.epgId.isNotBlank() && entry.epgId == current.epgId -> true
                    current.epgId.isNotBlank() && entry.epgId.isNotBlank() -> false
                    else -> cleanQualityBase(qualityToken.replace(current.group, " ")) ==
                        cleanQualityBase(qualityToken.replace(entry.group, " "))
                })
    } + current)
        .distinctBy { it.url }
        .sortedByDescending { rankOf(it) }
}
