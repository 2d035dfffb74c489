/*
 * Switches the app to a set of saved playlist sources and runs the load in the background. The
 * callback class binds every state holder once and forwards each source list to applyMultiSources.
 * Before loading starts, the function stops the shared player, stores the chosen ids and turns on
 * the busy flags. A coroutine then asks the repository for the entries. On success it replaces the
 * channel list, resets browsing state and opens Home. On a read failure it records the message
 * instead, and in every case it clears both busy flags.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lets a screen pass this object wherever a (List<SavedSource>) -> Unit is expected, and each call
 * forwards the list unchanged.
 */
internal class ApplyMultiSourcesCallback(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val retrySources: MutableState<List<SavedSource>>,
    private val applyingSources: MutableState<Boolean>,
    private val applyFailure: MutableState<String?>,
    private val applyStage: MutableState<String>,
    private val multiRepository: MultiPlaylistRepository,
    private val sharedLivePlayer: ExoPlayer,
    private val prefs: SharedPreferences,
    private val selected: MutableState<Channel?>,
    private val detail: MutableState<Channel?>,
    private val fullScreen: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val lastLiveCategory: MutableState<String>,
    private val query: MutableState<String>,
    private val channels: MutableState<List<Channel>>,
    private val multiEnabled: MutableState<Boolean>,
    private val page: MutableState<String>
) : (List<SavedSource>) -> Unit {
    override fun invoke(sources: List<SavedSource>) {
        applyMultiSources(scope, loading, status, retrySources, applyingSources, applyFailure, applyStage, multiRepository, sharedLivePlayer, prefs, selected, detail, fullScreen, category, lastLiveCategory, query, channels, multiEnabled, page, sources)
    }
}

/**
 * Makes the checked sources the active catalog: the shared player stops, the choice is stored, the
 * sources load in the background with their progress in applyStage, and Home shows the result.
 */
internal fun applyMultiSources(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    status: MutableState<String>,
    retrySources: MutableState<List<SavedSource>>,
    applyingSources: MutableState<Boolean>,
    applyFailure: MutableState<String?>,
    applyStage: MutableState<String>,
    multiRepository: MultiPlaylistRepository,
    sharedLivePlayer: ExoPlayer,
    prefs: SharedPreferences,
    selected: MutableState<Channel?>,
    detail: MutableState<Channel?>,
    fullScreen: MutableState<Boolean>,
    category: MutableState<String>,
    lastLiveCategory: MutableState<String>,
    query: MutableState<String>,
    channels: MutableState<List<Channel>>,
    multiEnabled: MutableState<Boolean>,
    page: MutableState<String>,
    sources: List<SavedSource>
) {
    // Stopping first keeps the shared player from playing an entry of the previous catalog while
    // the new one loads.
    sharedLivePlayer.stop()
    // The list is kept for a later retry, and clearing applyFailure stops an earlier error from
    // showing during this attempt.
    retrySources.value = sources
    applyFailure.value = null
    applyingSources.value = true
    loading.value = true
    // Ids are stored as a set, so duplicates collapse and order is lost. They are saved before the
    // load finishes, so multi mode stays on even if the load fails.
    prefs.edit().putStringSet(MULTI_IDS, sources.map { it.id }.toSet()).putBoolean(MULTI_ENABLED, true).apply()
    multiEnabled.value = true
    scope.launch {
        try {
            // Each progress value from the repository goes to the applyStage helper together with
            // the applyStage state.
            val result = multiRepository.load(sources, refresh = false) { applyStage(applyStage, it) }
            channels.value = result.entries
            // Selection, detail and full screen are cleared because they could still refer to a
            // channel from the old catalog.
            selected.value = null
            detail.value = null
            fullScreen.value = false
            category.value = "All"
            lastLiveCategory.value = "All"
            query.value = ""
            // For example, 120 entries from 2 sources with one notice "N" gives "Loaded entries:
            // 120 from 2 playlists • N".
            status.value = (listOf("Loaded entries: ${result.entries.size} from ${sources.size} playlists") + result.notices).joinToString(" • ")
            page.value = "Home"
        } catch (e: PlaylistReadException) {
            val failure = e.message ?: "Playlist load failed"
            applyFailure.value = failure
            status.value = failure
        } finally {
            // Runs after success, a handled failure or any other exception, so the busy flags
            // never stay set.
            loading.value = false
            applyingSources.value = false
        }
    }
}
