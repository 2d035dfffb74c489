package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Saved state is written only while the recovery generation is the one this screen started with;
 * after a recovery the restored preferences must not be overwritten by the old screen's state.
 */
internal fun recoveryGenerationCurrent(prefs: SharedPreferences, recoveredGenerationAtEntry: Long): Boolean =
    prefs.getLong("recovery_ui_generation", 0L) == recoveredGenerationAtEntry

/** Remembers this channel as the last live selection and saves its URL. */
internal fun Channel.handleStateAction(
    prefs: SharedPreferences,
    recoveredGenerationAtEntry: Long,
    lastLiveSelection: MutableState<Channel?>,
) {
    lastLiveSelection.value = this
    if (recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) {
        prefs.edit().putString("live_last_channel_url", url).apply()
    }
}

/** Puts the channel first in the watch history and saves the history. */
internal fun channelPreferenceAction(
    channel: Channel,
    prefs: SharedPreferences,
    recoveredGenerationAtEntry: Long,
    history: MutableState<List<HistoryEntry>>,
) {
    history.value = recordSourceHistory(history.value, channel)
    if (recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) {
        prefs.edit().putString("history_sources_v2", encodeSourceHistory(history.value)).apply()
    }
}

/**
 * Selects a live channel of the current catalog: any series episode context is dropped, the
 * channel becomes the selected live channel, the last live selection and category are saved and
 * the channel goes into the history. Where live playback is not on screen it opens full screen, in
 * the external player of [playerChoice] when that app is installed.
 * Nothing happens without content access for this launch.
 */
internal fun channelStateAction(
    channel: Channel,
    selectedMediaKind: MutableState<String>,
    selected: MutableState<Channel?>,
    lastLiveSelection: MutableState<Channel?>,
    lastLiveCategory: MutableState<String>,
    prefs: SharedPreferences,
    context: Context,
    accessLaunchStartedAt: Long,
    page: MutableState<String>,
    episodeJob: MutableState<Job?>,
    episodeParent: MutableState<Channel?>,
    episodeChoices: MutableState<List<Channel>>,
    episodeFailure: MutableState<String>,
    episodeLoading: MutableState<Boolean>,
    detailOrigin: MutableState<String?>,
    channels: MutableState<List<Channel>>,
    playbackEpisodes: MutableState<List<Channel>>,
    history: MutableState<List<HistoryEntry>>,
    fullScreen: MutableState<Boolean>,
    recoveredGenerationAtEntry: Long,
    playerChoice: String,
) {
    if (!hasContentAccess(context, accessLaunchStartedAt)) return
    // Only a live channel still present in the catalog is selected.
    val live = livePreviewChannel(channel, "Live TV", null, channels.value) ?: return
    episodeJob.value?.cancel()
    episodeJob.value = null
    episodeParent.value = null
    episodeChoices.value = emptyList()
    episodeFailure.value = ""
    episodeLoading.value = false
    playbackEpisodes.value = emptyList()
    detailOrigin.value = null
    selectedMediaKind.value = "Live TV"
    selected.value = live
    live.handleStateAction(prefs, recoveredGenerationAtEntry, lastLiveSelection)
    if (recoveryGenerationCurrent(prefs, recoveredGenerationAtEntry)) {
        prefs.edit().putString("live_last_bouquet", lastLiveCategory.value).apply()
    }
    channelPreferenceAction(live, prefs, recoveredGenerationAtEntry, history)
    if (!livePlaybackVisible(page.value, fullScreen.value, "Live TV") && !openExternalPlayer(context, playerChoice, live.url)) fullScreen.value = true
}
