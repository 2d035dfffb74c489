/*
 * Ends a Compose disposable effect by detaching the stored preference-change listener from its
 * SharedPreferences when the effect leaves composition.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class DeviceRecoveryStatusDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
