/*
 * Fetches the playlists from the device API and parses them, returning null if the call fails or
 * parsing throws.
 */
package com.cymevia.player

import android.content.Context

fun loadPlaylistSnapshot(context: Context): List<SavedSource>? {
    val result = World4KDeviceApi.call(context, "playlists")
    if (!result.success) return null
    return runCatching { PanelPlaylistSync.parse(result.json) }.getOrNull()
}
