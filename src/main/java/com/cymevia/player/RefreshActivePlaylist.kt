package com.cymevia.player

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-download the active playlist and rebuild its channels (requires active source URL). */
internal suspend fun refreshActivePlaylist(activeUrl: String): Pair<String, List<Channel>> {
    val (text, channels) = withContext(Dispatchers.IO) {
        val connection = URL(activeUrl).openConnection().apply {
            // Timeouts are in milliseconds: 8 s to connect, 12 s per read.
            connectTimeout = 8000
            readTimeout = 12000
            // Bypasses caches so a refresh reads the server copy.
            useCaches = false
        }
        val text = connection.inputStream.bufferedReader().use { reader ->
            readBoundedPlaylistText(reader)
        }
        text to parseM3u(text)
    }
    return text to channels
}
