/*
 * Suspending wrapper that passes its repository, preferences and UI states unchanged to
 * refreshActivePlaylist, so it must run inside a coroutine.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

internal suspend fun refreshActivePlaylistAction(
    multiPlaylistRepository: MultiPlaylistRepository,
    prefs: android.content.SharedPreferences,
    multiPlaylistEnabled: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    channels: MutableState<List<Channel>>,
    selected: MutableState<Channel?>,
    status: MutableState<String>,
    playlistReloadNotice: MutableState<String?>
) {
    refreshActivePlaylist(multiPlaylistRepository, prefs, multiPlaylistEnabled, loading, channels, selected, status, playlistReloadNotice)
}
