package com.cymevia.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Favorites + playback-progress migration ────────────────────────────────────────────────────
// Migrates saved favorites and the position / duration maps against the current catalog off the
// main thread.
//
internal suspend fun migrateSavedMedia(
    beforeFavorites: Set<String>,
    catalog: List<Channel>,
    beforePositions: Map<String, Long>,
    beforeDurations: Map<String, Long>,
): Triple<Set<String>, Map<String, Long>, Map<String, Long>> = withContext(Dispatchers.Default) {
    // Positions and durations go through the same key migration, so matching entries in both maps
    // keep matching keys.
    Triple(
        migrateScopedFavorites(beforeFavorites, catalog),
        migrateWatchKeys(beforePositions, catalog),
        migrateWatchKeys(beforeDurations, catalog),
    )
}
