/*
 * Runs when the playback composition is disposed: for non-live items it saves the position and
 * forces a final watch report, then releases the player unless it is shared.
 */
package com.cymevia.player

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackDisposeEffect(
    private val isLivePlayback: Boolean,
    private val player: ExoPlayer,
    private val saveThisItem: (Long, Long) -> Unit,
    private val watchObservation: PlaybackWatchObservation,
    private val onWatchObserved: (Long, Long) -> Unit,
    private val sharedPlayer: ExoPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped while the duration is zero or negative, so no position is saved against an
        // unknown length.
        if (!isLivePlayback && player.duration > 0) saveThisItem(player.currentPosition, player.duration)
        if (!isLivePlayback && watchObservation.shouldReport(SystemClock.elapsedRealtime(), force = true)) {
            // Both values are clamped to zero before reporting.
            onWatchObserved(player.currentPosition.coerceAtLeast(0), player.duration.coerceAtLeast(0))
        }
        // A shared player is released elsewhere, so it stays alive here.
        if (sharedPlayer == null) player.release()
    }
}
