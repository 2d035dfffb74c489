/*
 * Migrates the current watched marks against the episodes, playback positions, durations and
 * history, then updates state and preferences only when the migration changed something.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun syncWatchedMarks(
    prefs: SharedPreferences,
    watchedMarks: MutableState<Map<String, WatchedMark>>,
    playbackPositions: MutableState<Map<String, Long>>,
    playbackDurations: MutableState<Map<String, Long>>,
    history: MutableState<List<HistoryEntry>>,
    episodes: List<Channel>,
) {
    val before = watchedMarks.value
    // A null migration result ends the sync with no change to state or storage.
    val imported = runWatchedMarkMigration(before, episodes, playbackPositions.value, playbackDurations.value, history.value) ?: return
    if (imported != before) {
        // Marks written while this snapshot was migrating win over the migrated ones, then the
        // merged map is persisted.
        val merged = imported.toMutableMap().apply {
            putAll(watchedMarks.value)
        }
        watchedMarks.value = merged
        // Storing the merged map rather than the raw migrated one keeps the saved marks the same
        // as the in-memory state.
        prefs.edit().putString("watched_marks_v1", encodeWatchedMarks(merged)).apply()
    }
}
