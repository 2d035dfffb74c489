/*
 * Composable effect that only removes a preferences listener and never registers one.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Unregisters the prefs listener when the effect leaves composition. */
@Composable
internal fun UnregisterPrefsListener(
    prefs: SharedPreferences,
    listener: SharedPreferences.OnSharedPreferenceChangeListener,
) {
    // Keyed on both arguments, so replacing either unregisters the old listener from the old
    // prefs.
    DisposableEffect(prefs, listener) {
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
