package com.cymevia.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handling for the seekbar.
 *
 * ← / → scrubs ±30s on key-down when the duration is known and seeking is
 * allowed. Left/right events are always consumed (true), even when nothing
 * happens; all other keys pass through. Key repeats are not filtered.
 */
internal class VodSeekKeyHandler(
    private val duration: Long,
    private val seekable: Boolean,
    private val onSeek: (Long) -> Unit,
    private val position: Long,
    private val onInteract: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key
        // Other keys return false so that other handlers still receive them.
        if (key != Key.DirectionLeft && key != Key.DirectionRight) return false
        if (event.type == KeyEventType.KeyDown) {
            // The target is not clamped here. For example, a position of 10_000 with left passes
            // -20_000 to onSeek.
            if (duration > 0L && seekable) {
                onSeek(position + if (key == Key.DirectionRight) 30_000L else -30_000L)
                onInteract()
            }
        }
        // Key-up is consumed too, so no left/right event reaches focus movement.
        return true
    }
}
