/*
 * Binds preferences, the generation captured at entry and the favorites state, so toggleFavorite
 * runs as a one-argument channel callback.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

private class FavoriteToggler1(
    private val prefs: android.content.SharedPreferences,
    private val recoveredGenerationAtEntry: Long,
    private val favorites: MutableState<Set<String>>,
) : Function1<Channel, Unit> {
    override fun invoke(channel: Channel) {
        toggleFavorite(prefs, recoveredGenerationAtEntry, favorites, channel)
    }
}
