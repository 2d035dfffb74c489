package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Function object handed out as (List<SavedSource>) -> Unit, so callers pass only the source list
 * while the screen state it updates stays captured here.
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
        // Many arguments share a type (several MutableState<String> and MutableState<Boolean>), so
        // a swapped position still compiles; keep this order matched to applyMultiSources.
        applyMultiSources(scope, loading, status, retrySources, applyingSources, applyFailure, applyStage, multiRepository, sharedLivePlayer, prefs, selected, detail, fullScreen, category, lastLiveCategory, query, channels, multiEnabled, page, sources)
    }
}
