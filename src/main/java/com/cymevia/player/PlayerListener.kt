/*
 * Copies ExoPlayer events into Compose state: error and ready status go to playbackMessage, along
 * with the playing flag, audio and subtitle track groups, and video dimensions. Play and pause
 * transitions are also passed to watchObservation. For on-demand media, the position is reported
 * when playback stops, if watchObservation agrees.
 */
package com.cymevia.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListener(
    private val playbackMessage: MutableState<String>,
    private val watchObservation: PlaybackWatchObservation,
    private val isLivePlayback: Boolean,
    private val player: ExoPlayer,
    private val playingNow: MutableState<Boolean>,
    private val currentWatchObserved: State<(Long, Long) -> Unit>,
    private val audioGroups: MutableState<List<Tracks.Group>>,
    private val subtitleGroups: MutableState<List<Tracks.Group>>,
    private val videoWidth: MutableIntState,
    private val videoHeight: MutableIntState,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        playbackMessage.value = "Playback error: ${error.errorCodeName}"
    }
    /**
     * Only STATE_READY clears the message, so an error text stays through buffering or idle states
     * until the player is ready again.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) playbackMessage.value = ""
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the intervals
        // watchObservation receives.
        playingNow.value = isPlaying; watchObservation.playingChanged(isPlaying, SystemClock.elapsedRealtime())
        // Reports only when non-live playback stops. Both values are clamped to at least 0 because
        // duration is C.TIME_UNSET, which is negative, while unknown, so it is reported as 0.
        if (!isLivePlayback && !isPlaying && watchObservation.shouldReport(SystemClock.elapsedRealtime(), force = true)) currentWatchObserved.value.invoke(player.currentPosition.coerceAtLeast(0), player.duration.coerceAtLeast(0))
    }
    override fun onTracksChanged(tracks: Tracks) {
        // Each track change replaces the groups rather than appending, so groups from the previous
        // media item do not linger.
        audioGroups.value = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // Warn when audio exists but the device can decode none of its tracks.
        if (audioGroups.value.isNotEmpty() && audioGroups.value.all { group -> (0 until group.length).none { index -> group.isTrackSupported(index) } }) playbackMessage.value = "Audio format is not supported on this device. Try another stream format or external player."
        subtitleGroups.value = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
    }
    /**
     * An unknown size arrives as 0 by 0, so both dimensions become zero until real values appear.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        videoWidth.intValue = videoSize.width
        videoHeight.intValue = videoSize.height
    }
}
