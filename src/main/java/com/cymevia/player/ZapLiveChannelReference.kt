/*
 * Wraps player state holders, services and a live channel order into a function object taking an
 * Int step, so the zap action can be passed wherever an (Int) -> Unit is expected. Each call
 * forwards every captured value unchanged, plus the step, to zapLiveChannel, which does the work.
 * The list and the Long values are fixed at construction, so a new instance is needed for a
 * changed live order. The MutableState holders are shared, so zapLiveChannel sees their values at
 * call time and its writes show in the caller's state.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * liveRemoteOrder is handed on as liveOrder. It is the only parameter whose name changes on the
 * way through; all others keep theirs.
 */
internal class ZapLiveChannelReference(
    private val liveRemoteOrder: List<Channel>,
    private val selectedMediaKind: MutableState<String>,
    private val selected: MutableState<Channel?>,
    private val context: Context,
    private val accessLaunchStartedAt: Long,
    private val page: MutableState<String>,
    private val scope: CoroutineScope,
    private val episodeJob: MutableState<Job?>,
    private val episodeRequest: MutableIntState,
    private val episodeParent: MutableState<Channel?>,
    private val episodeChoices: MutableState<List<Channel>>,
    private val episodeFailure: MutableState<String>,
    private val episodeLoading: MutableState<Boolean>,
    private val episodeRepository: XtreamEpisodeRepository,
    private val prefs: SharedPreferences,
    private val detailOrigin: MutableState<String?>,
    private val channels: MutableState<List<Channel>>,
    private val playbackEpisodes: MutableState<List<Channel>>,
    private val lastLiveSelection: MutableState<Channel?>,
    private val lastLiveCategory: MutableState<String>,
    private val playerChoice: MutableState<String>,
    private val status: MutableState<String>,
    private val fullScreen: MutableState<Boolean>,
    private val history: MutableState<List<HistoryEntry>>,
    private val recoveredGenerationAtEntry: Long,
    private val controlStore: ContentControlStore,
    private val pinAction: MutableState<(() -> Unit)?>,
    private val pinPrompt: MutableState<Boolean>
) : (Int) -> Unit {
    /**
     * step is passed as given, with no range check here, so any limits on it are set by
     * zapLiveChannel.
     */
    override fun invoke(step: Int) {
        zapLiveChannel(
            liveOrder = liveRemoteOrder,
            selectedMediaKind = selectedMediaKind,
            selected = selected,
            context = context,
            accessLaunchStartedAt = accessLaunchStartedAt,
            page = page,
            scope = scope,
            episodeJob = episodeJob,
            episodeRequest = episodeRequest,
            episodeParent = episodeParent,
            episodeChoices = episodeChoices,
            episodeFailure = episodeFailure,
            episodeLoading = episodeLoading,
            episodeRepository = episodeRepository,
            prefs = prefs,
            detailOrigin = detailOrigin,
            channels = channels,
            playbackEpisodes = playbackEpisodes,
            lastLiveSelection = lastLiveSelection,
            lastLiveCategory = lastLiveCategory,
            playerChoice = playerChoice,
            status = status,
            fullScreen = fullScreen,
            history = history,
            recoveredGenerationAtEntry = recoveredGenerationAtEntry,
            controlStore = controlStore,
            pinAction = pinAction,
            pinPrompt = pinPrompt,
            step = step
        )
    }
}
