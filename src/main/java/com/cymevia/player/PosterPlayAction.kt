/*
 * Zero-argument callback that plays one fixed channel through onPlay.
 */
package com.cymevia.player

internal class PosterPlayAction(private val onPlay: (Channel) -> Unit, private val item: Channel) : () -> Unit {
    override fun invoke() = onPlay(item)
}
