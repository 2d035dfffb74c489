/*
 * Turns left and right key presses into seeks and keeps the shared Compose state in step with each
 * jump. The handler filters the event and computes a target 30 seconds from the player's own
 * position, then hands off to jumpTo. jumpTo clamps the target, seeks, records the position,
 * reports it through onSaved when the length is known, and bumps interactionSerial.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * LEFT/RIGHT key presses skip ±30s in seekable on-demand media.
 */
internal class KeyHandler(
    private val player: ExoPlayer, private val vodDuration: MutableLongState, private val vodPosition: MutableLongState, private val onSaved: State<(Long, Long) -> Unit>,
    private val controlsVisible: MutableState<Boolean>, private val interactionSerial: MutableIntState, private val seekPreview: MutableFloatState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning false for key-up events, for an unknown duration (zero or less) and for
        // non-seekable items leaves the event unconsumed for other handlers.
        if (event.type != KeyEventType.KeyDown || vodDuration.value <= 0 || !player.isCurrentMediaItemSeekable) return false
        if (event.key != Key.DirectionLeft && event.key != Key.DirectionRight) return false
        val delta = if (event.key == Key.DirectionRight) 30_000L else -30_000L
        // The target uses player.currentPosition, not vodPosition. For example, at 10 000 ms a
        // LEFT press asks for -20 000, which jumpTo raises to 0.
        jumpTo(player, vodPosition, onSaved, controlsVisible, interactionSerial, player.currentPosition + delta)
        seekPreview.floatValue = -1f
        return true
    }
}

/**
 * Seeks on-demand media to [target], clamped to 0..duration when the duration is known, saves the
 * new position and shows the controls again with a fresh auto-hide period.
 */
internal fun jumpTo(
    player: ExoPlayer,
    vodPosition: MutableLongState,
    onSaved: State<(Long, Long) -> Unit>,
    controlsVisible: MutableState<Boolean>,
    interactionSerial: MutableIntState,
    target: Long,
) {
    val duration = player.duration
    // player.duration is negative (C.TIME_UNSET) when the length is unknown, so only the lower
    // bound applies. With a 600 000 ms duration, a target of 615 000 becomes 600 000.
    val position = if (duration > 0) target.coerceIn(0, duration) else target.coerceAtLeast(0)
    player.seekTo(position)
    vodPosition.longValue = position
    // Without a positive duration nothing is saved, so onSaved never receives an unknown length.
    if (duration > 0) onSaved.value(position, duration)
    controlsVisible.value = true
    // Incrementing the serial changes the value on every jump, even when the controls were already
    // visible.
    interactionSerial.intValue++
}
