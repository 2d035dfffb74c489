/*
 * Unregisters the preference change listener when the composition is disposed, so it is not called
 * after the effect ends.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PreferencesListenerDisposeEffect(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
