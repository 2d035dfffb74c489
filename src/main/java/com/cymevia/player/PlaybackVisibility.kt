package com.cymevia.player

fun livePlaybackVisible(page: String, fullScreen: Boolean, mediaKind: String): Boolean =
    page == "Live TV" || (fullScreen && mediaKind == "Live TV")

/**
 * Returns only a non-movie, non-series channel still present in the catalog with the same sourceId
 * and url; otherwise null.
 */
fun livePreviewChannel(selected: Channel?, kind: String, previous: Channel?, catalog: List<Channel>): Channel? {
    val channel = if (kind == "Live TV") selected else previous
    return channel
        ?.takeIf { !isMovie(it) && !isSeries(it) }
        ?.let { value -> catalog.firstOrNull { it.sourceId == value.sourceId && it.url == value.url && !isMovie(it) && !isSeries(it) } }
}
