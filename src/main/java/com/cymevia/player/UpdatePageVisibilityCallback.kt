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

/**
 * Flips the page named by a "Hide … Page" settings label and stores the new value under
 * hide_live_page, hide_movies_page or hide_series_page. Any other label changes nothing.
 */
internal fun updatePageVisibility(
    prefs: SharedPreferences,
    hideLivePage: MutableState<Boolean>,
    hideMoviesPage: MutableState<Boolean>,
    hideSeriesPage: MutableState<Boolean>,
    key: String
) {
    val (state, prefKey) = when (key) {
        "Hide Live Page" -> hideLivePage to "hide_live_page"
        "Hide Movies Page" -> hideMoviesPage to "hide_movies_page"
        "Hide Series Page" -> hideSeriesPage to "hide_series_page"
        else -> return
    }
    state.value = !state.value
    prefs.edit().putBoolean(prefKey, state.value).apply()
}
