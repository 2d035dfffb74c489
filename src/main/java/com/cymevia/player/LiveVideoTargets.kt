package com.cymevia.player

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Single-owner PlayerView attachment: each ExoPlayer is bound to at most one PlayerView,
 * and the player is moved between views with PlayerView.switchTargetView.
 */
object LiveVideoTargets {
    /**
     * Weak keys and values let released players and views be collected without an explicit detach.
     */
    private val targets = WeakHashMap<ExoPlayer, WeakReference<PlayerView>>()

    fun attach(player: ExoPlayer, view: PlayerView) {
        val previous = targets[player]?.get()
        if (previous === view && view.player === player) return
        PlayerView.switchTargetView(player, previous, view)
        targets[player] = WeakReference(view)
    }

    fun detach(player: ExoPlayer, view: PlayerView) {
        val current = targets[player]?.get()
        if (current === view) {
            PlayerView.switchTargetView(player, view, null)
            targets.remove(player)
        } else {
            // This is not the bound view, so only its own reference is cleared and the player
            // stays on its current target.
            view.player = null
        }
    }
}
