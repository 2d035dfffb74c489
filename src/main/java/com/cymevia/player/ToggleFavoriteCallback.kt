/*
 * Adapts toggleFavorite to a (Channel) -> Unit callback, binding prefs, favorites and a generation
 * value fixed at construction.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ToggleFavoriteCallback(
    private val prefs: SharedPreferences,
    private val recoveredGenerationAtEntry: Long,
    private val favorites: MutableState<Set<String>>
) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        toggleFavorite(prefs, recoveredGenerationAtEntry, favorites, channel)
    }
}
