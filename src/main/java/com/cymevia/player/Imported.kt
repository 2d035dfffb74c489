/*
 * Passes its arguments straight to migrateWatchedMarks and returns that result as the imported
 * watched-mark map.
 */
package com.cymevia.player

fun imported(
    before: Map<String, WatchedMark>,
    episodes: List<Channel>,
    positions: Map<String, Long>,
    durations: Map<String, Long>,
    recent: List<HistoryEntry>,
): Map<String, WatchedMark> =
    migrateWatchedMarks(before, episodes, positions, durations, recent)
