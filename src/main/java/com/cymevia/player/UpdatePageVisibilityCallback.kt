package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Function object taking a preference key, which updatePageVisibility receives along with the
 * three hide-page states.
 */
internal class UpdatePageVisibilityCallback(
    private val prefs: SharedPreferences,
    private val hideLivePage: MutableState<Boolean>,
    private val hideMoviesPage: MutableState<Boolean>,
    private val hideSeriesPage: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(key: String) {
        updatePageVisibility(prefs, hideLivePage, hideMoviesPage, hideSeriesPage, key)
    }
}
