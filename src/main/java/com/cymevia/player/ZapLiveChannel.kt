package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Steps step places through liveOrder from the selected channel, wrapping at both ends: 1 is the
 * next channel, -1 the previous. With no selected channel in the order, Up starts at the first
 * channel and Down at the last. A locked channel asks for the PIN first and is selected only once
 * the PIN is accepted. Selection, history and the saved last live channel follow
 * channelStateAction.
 */
internal fun zapLiveChannel(
    liveOrder: List<Channel>,
    selectedMediaKind: MutableState<String>,
    selected: MutableState<Channel?>,
    context: Context,
    accessLaunchStartedAt: Long,
    page: MutableState<String>,
    scope: CoroutineScope,
    episodeJob: MutableState<Job?>,
    episodeRequest: MutableIntState,
    episodeParent: MutableState<Channel?>,
    episodeChoices: MutableState<List<Channel>>,
    episodeFailure: MutableState<String>,
    episodeLoading: MutableState<Boolean>,
    episodeRepository: XtreamEpisodeRepository,
    prefs: SharedPreferences,
    detailOrigin: MutableState<String?>,
    channels: MutableState<List<Channel>>,
    playbackEpisodes: MutableState<List<Channel>>,
    lastLiveSelection: MutableState<Channel?>,
    lastLiveCategory: MutableState<String>,
    playerChoice: MutableState<String>,
    status: MutableState<String>,
    fullScreen: MutableState<Boolean>,
    history: MutableState<List<HistoryEntry>>,
    recoveredGenerationAtEntry: Long,
    controlStore: ContentControlStore,
    pinAction: MutableState<(() -> Unit)?>,
    pinPrompt: MutableState<Boolean>,
    step: Int,
) {
    if (liveOrder.isEmpty() || step == 0) return
    val current = selected.value
    val index = liveOrder.indexOfFirst { liveSameChannel(current?.url, current?.sourceId, it.url, it.sourceId) }
    val target = if (index < 0) {
        if (step > 0) liveOrder.first() else liveOrder.last()
    } else {
        liveOrder[Math.floorMod(index + step, liveOrder.size)]
    }
    val open: () -> Unit = {
        // A later episode result for an earlier request is ignored once the request moves on.
        episodeRequest.intValue += 1
        channelStateAction(
            target, selectedMediaKind, selected, lastLiveSelection, lastLiveCategory, prefs, context,
            accessLaunchStartedAt, page, episodeJob, episodeParent, episodeChoices, episodeFailure,
            episodeLoading, detailOrigin, channels, playbackEpisodes, history, fullScreen,
            recoveredGenerationAtEntry, playerChoice.value,
        )
    }
    if (controlStore.isProtected("Live", target.group, target.url)) {
        pinAction.value = open
        pinPrompt.value = true
    } else {
        open()
    }
}
