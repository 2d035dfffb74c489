/*
 * Supplies Compose with the panel's displayed device identity and keeps it current. One state
 * object is held per preferences and installation pair, filled by read, and refreshed whenever any
 * of the four watched preference keys changes.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable fun rememberDeviceIdentity(installation: String): DisplayDeviceIdentity {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE) }
    // Keyed on installation as well, so a new installation string starts from a fresh read instead
    // of keeping the previous fallback MAC.
    val state = remember(preferences, installation) { mutableStateOf(read(preferences, installation, context)) }
    DisposableEffect(preferences, installation) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in listOf("server_mac", "server_device_key", "recovery_iv", "recovery_data")) state.value = read(preferences, installation, context)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reading again after registering picks up writes made between the first read and the
        // subscription.
        state.value = read(preferences, installation, context)
        // Unregistering when the keys change or the composable leaves keeps an old listener from
        // writing into a discarded state.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state.value
}

// Invalid or missing device and recovery keys are shown as a dash.
private fun read(preferences: SharedPreferences, installation: String, context: Context) = DisplayDeviceIdentity(
    preferences.getString("server_mac", null) ?: DeviceMacIdentity.virtualMac(installation),
    preferences.getString("server_device_key", null)?.takeIf { key -> key.length == 6 && key.all(Char::isDigit) } ?: "—",
    World4KDeviceApi.recoveryKey(context)?.takeIf { key -> key.matches(Regex("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}")) } ?: "—"
)
