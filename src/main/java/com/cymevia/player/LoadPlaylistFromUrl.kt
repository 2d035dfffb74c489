/*
 * Downloads playlist text from a URL off the main thread and hands it to savePlaylist. Any
 * exception, from the network or from saving, becomes a status message naming the exception class.
 * The finally block clears loading on both paths, so callers must set it to true before calling.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPlaylistFromUrl(newUrl: String, prefs: android.content.SharedPreferences,
    status: MutableState<String>,
    multiPlaylistEnabled: MutableState<Boolean>,
    channels: MutableState<List<Channel>>,
    category: MutableState<String>,
    selected: MutableState<Channel?>,
    lastLiveCategory: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val body = withContext(Dispatchers.IO) {
            URL(newUrl).openConnection().run {
                // Both timeouts are in milliseconds: 12 s to connect, 20 s for each read.
                connectTimeout = 12000; readTimeout = 20000
                // use closes the reader even if readBoundedPlaylistText throws.
                inputStream.bufferedReader().use { readBoundedPlaylistText(it) }
            }
        }
        savePlaylist(prefs, status, multiPlaylistEnabled, channels, category, selected, lastLiveCategory, body, newUrl)
    } catch (error: Exception) { status.value = "Playlist load failed: ${error.javaClass.simpleName}. Check server and URL." } finally { loading.value = false }
}
