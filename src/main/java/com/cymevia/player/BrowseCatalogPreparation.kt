/*
 * Copies the current sort modes, favorites and history out of Compose state and passes them, with
 * the hidden and order snapshots, to prepareBrowseCatalog.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun prepareCatalog(
    input: List<Channel>,
    hiddenSnapshot: Set<String>,
    orderSnapshot: Map<String, String>,
    moviesSortMode: MutableState<String>,
    seriesSortMode: MutableState<String>,
    favorites: MutableState<Set<String>>,
    history: MutableState<List<HistoryEntry>>,
    liveSortMode: MutableState<String>
): PreparedBrowseCatalog {
    // The context is captured once so the lambda passed last can call ensureActive, which throws
    // CancellationException and aborts the work once the calling coroutine is cancelled.
    val coroutine = currentCoroutineContext()
    return prepareBrowseCatalog(
        input = input,
        hidden = hiddenSnapshot,
        orders = orderSnapshot,
        movieSort = moviesSortMode.value,
        seriesSort = seriesSortMode.value,
        favorites = favorites.value,
        history = history.value,
        liveSort = liveSortMode.value
    ) { coroutine.ensureActive() }
}
