/*
 * Passes the end of playback to a callback at most once per ended state, and rearms only after the
 * player is ready again.
 */
package com.cymevia.player

import androidx.media3.common.Player

internal class EpisodeEndListener(private val onEnded: () -> Unit) : Player.Listener {
    private var endedDelivered = false

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) endedDelivered = false
        if (playbackState == Player.STATE_ENDED && !endedDelivered) {
            endedDelivered = true
            onEnded()
        }
    }
}
