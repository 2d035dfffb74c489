/*
 * Reads the panel activation record from private shared preferences and exposes it to Compose as
 * state that refreshes when those preferences change. readPanelActivation builds the state from a
 * JSON blob plus separate error and timestamp keys. rememberPanelActivation calls it on creation,
 * again after registering its listener, and on each change until disposal.
 */
@file:JvmName("PanelActivationStateKt")

package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

fun readPanelActivation(preferences: SharedPreferences): PanelActivationState {
    // Malformed or missing JSON leaves payload null, so status falls back to "unknown" and expires
    // and activatedAt to empty.
    val payload = runCatching { JSONObject(preferences.getString("status_json", "{}") ?: "") }.getOrNull()
    return PanelActivationState(
        status = payload?.optString("status", "unknown") ?: "unknown",
        expires = payload?.optString("expires").orEmpty(),
        error = preferences.getString("status_error", "").orEmpty(),
        checkedAt = preferences.getLong("status_checked_at", 0L),
        activatedAt = payload?.optString("activated_at").orEmpty(),
    )
}

@Composable
fun rememberPanelActivation(): PanelActivationState {
    val context = LocalContext.current
    val preferences = remember(context) {
        context.getSharedPreferences("world4k_panel_device", android.content.Context.MODE_PRIVATE)
    }
    val state = remember(preferences) { mutableStateOf(readPanelActivation(preferences)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            state.value = readPanelActivation(preferences)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Re-reading after registering catches any change made between the first read and the
        // listener taking effect.
        state.value = readPanelActivation(preferences)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return state.value
}
