package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Migrates a history snapshot against the current channel list.
 */
internal fun migrated(snapshot: List<HistoryEntry>, channelsState: MutableState<List<Channel>>): List<HistoryEntry> =
    migrateSourceHistory(snapshot, channelsState.value)
