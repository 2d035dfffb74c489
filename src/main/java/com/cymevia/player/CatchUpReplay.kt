package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Plays programme from the channel's archive. onPlay receives the original channel and a playable
 * copy whose catchup is cleared and whose name carries the programme title. Without an archive
 * URL nothing plays and guideNotice tells why.
 */
internal fun replay(
    channel: Channel,
    repository: CatchUpRepository,
    sources: List<SavedSource>,
    activeUrl: String,
    onPlay: (Channel, Channel) -> Unit,
    guideNotice: MutableState<String>,
    programme: ArchiveProgramme,
) {
    val url = repository.playback(channel, programme, sources, activeUrl)
    if (url == null) {
        guideNotice.value = "Archive URL format or requested time is unavailable for this source."
    } else {
        onPlay(channel, channel.copy(name = "${channel.name} • ${programme.title}", url = url, catchup = null))
    }
}

/**
 * Replays the last minutes of the channel, up to now; times are epoch seconds, so "1h" with 60
 * minutes starts 3600 s before now.
 */
internal fun catchUpScreenAction(
    label: String,
    minutes: Int,
    channel: Channel,
    repository: CatchUpRepository,
    sources: List<SavedSource>,
    activeUrl: String,
    onPlay: (Channel, Channel) -> Unit,
    guideNotice: MutableState<String>,
) {
    val now = System.currentTimeMillis() / 1000L
    replay(channel, repository, sources, activeUrl, onPlay, guideNotice, ArchiveProgramme("Replay $label", now - minutes * 60L, now))
}
