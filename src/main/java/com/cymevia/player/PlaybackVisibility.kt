package com.cymevia.player

import android.content.Context
import android.content.Intent
import android.net.Uri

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

/**
 * Hands url to the external player chosen in Settings (VLC Player or MX Player) and returns true
 * when that app is on the device; otherwise returns false and the built-in player plays.
 */
internal fun openExternalPlayer(context: Context, choice: String, url: String): Boolean {
    val app = mapOf("VLC Player" to "org.videolan.vlc", "MX Player" to "com.mxtech.videoplayer.ad")[choice] ?: return false
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(app)
    if (intent.resolveActivity(context.packageManager) == null) return false
    context.startActivity(intent)
    return true
}
