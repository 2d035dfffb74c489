/*
 * Downloads one playlist from the URL held in playlistUrl and makes it the single active source.
 * The network read runs on the IO dispatcher and goes through readBoundedPlaylistText.
 * savePlaylist then parses the text, stores it, turns off multi mode and resets browsing state.
 * Any exception becomes a status message, and loading is cleared on every path.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun loadPlaylist(playlistUrl: MutableState<String>, prefs: SharedPreferences, status: MutableState<String>, multiEnabled: MutableState<Boolean>, channels: MutableState<List<Channel>>, category: MutableState<String>, selected: MutableState<Channel?>, lastLiveCategory: MutableState<String>, loading: MutableState<Boolean>) {
    try {
        val text = withContext(Dispatchers.IO) {
            val connection = URL(playlistUrl.value).openConnection()
            // Both timeouts are in milliseconds: 10 s to connect and 15 s between reads.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // use closes the reader after reading, even if the read throws.
            connection.getInputStream().bufferedReader().use { readBoundedPlaylistText(it) }
        }
        savePlaylist(
            prefs,
            status,
            multiEnabled,
            channels,
            category,
            selected,
            lastLiveCategory,
            text,
            playlistUrl.value
        )
    } catch (error: Exception) {
        // Only the exception's class name is shown, for example "SocketTimeoutException".
        status.value = "Playlist connection failed: ${error.javaClass.simpleName}. Check server URL, account, and network."
    } finally {
        loading.value = false
    }
}

/** Keeps a downloaded legacy playlist as the single active source and shows its entries. */
fun savePlaylist(prefs: SharedPreferences, status: MutableState<String>, multiEnabled: MutableState<Boolean>, channels: MutableState<List<Channel>>, category: MutableState<String>, selected: MutableState<Channel?>, lastLiveCategory: MutableState<String>, text: String, url: String) {
    val parsed = parseM3u(text)
    // The raw text is stored rather than the parsed list, and MULTI_ENABLED is set to false so
    // this playlist replaces any multi-source selection.
    prefs.edit().putString("playlist", text).putString("playlist_url", url).putBoolean(MULTI_ENABLED, false).apply()
    multiEnabled.value = false
    channels.value = parsed
    category.value = "All"
    lastLiveCategory.value = "All"
    selected.value = null
    // For example, a playlist that parses into 40 channels shows "Loaded entries: 40".
    status.value = "Loaded entries: ${parsed.size}"
}
