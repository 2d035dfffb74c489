/*
 * On disposal removes both the general player listener and the episode-completion listener from
 * the player, so neither receives further player events.
 */
package com.cymevia.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposeEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val completion: EpisodeEndListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.removeListener(completion)
    }
}
