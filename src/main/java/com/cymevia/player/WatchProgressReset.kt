package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forgets the saved playback position and duration of this item, under its media key and under
 * its plain URL, so it plays from the start again; the two maps are saved as JSON objects.
 */
internal fun Channel.handleAction(
    prefs: SharedPreferences,
    recoveredGenerationAtEntry: Long,
    positions: MutableState<Map<String, Long>>,
    durations: MutableState<Map<String, Long>>,
) {
    val keys = setOf(mediaItemKey(this), url)
    positions.value = positions.value - keys
    durations.value = durations.value - keys
    if (recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) {
        prefs.edit()
            .putString("watch_positions", JSONObject(positions.value).toString())
            .putString("watch_durations", JSONObject(durations.value).toString())
            .apply()
    }
}
