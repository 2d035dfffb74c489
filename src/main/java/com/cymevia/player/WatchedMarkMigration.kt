package com.cymevia.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the watched-mark migration against the current catalog, progress maps and history
 * off the main thread.
 */
internal suspend fun runWatchedMarkMigration(
    before: Map<String, WatchedMark>,
    snapshot: List<Channel>,
    positions: Map<String, Long>,
    durations: Map<String, Long>,
    recent: List<HistoryEntry>,
): Map<String, WatchedMark>? = withContext(Dispatchers.Default) {
    // A null result from migrateWatchedMarks is returned as is, so callers must handle it.
    migrateWatchedMarks(before, snapshot, positions, durations, recent)
}
