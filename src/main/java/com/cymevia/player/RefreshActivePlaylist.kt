package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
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

/**
 * Home's Reload: the selected playlists are fetched again from their providers, or the single
 * legacy URL is downloaded again. Source notices go to notice; the status line tells the result.
 */
internal suspend fun refreshActivePlaylist(
    repo: MultiPlaylistRepository,
    prefs: SharedPreferences,
    multiEnabled: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    channels: MutableState<List<Channel>>,
    selected: MutableState<Channel?>,
    status: MutableState<String>,
    notice: MutableState<String?>
) {
    loading.value = true
    try {
        if (multiEnabled.value) {
            val result = repo.load(repo.selected(), refresh = true)
            channels.value = result.entries
            notice.value = result.notices.joinToString(" • ").ifBlank { null }
        } else {
            val (text, entries) = refreshActivePlaylist(prefs.getString("playlist_url", "").orEmpty())
            prefs.edit().putString("playlist", text).apply()
            channels.value = entries
            notice.value = null
        }
        // The playing entry stays selected only while the reloaded catalog still holds it.
        selected.value = selected.value?.let { current -> channels.value.firstOrNull { it.sourceId == current.sourceId && it.url == current.url } }
        status.value = "Loaded entries: ${channels.value.size}"
    } catch (e: PlaylistReadException) {
        status.value = e.message ?: "Playlist reload failed"
    } catch (e: java.io.IOException) {
        status.value = "Playlist reload failed: ${e.javaClass.simpleName}. Check server and URL."
    } finally {
        loading.value = false
    }
}
