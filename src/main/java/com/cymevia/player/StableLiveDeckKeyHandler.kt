/*
 * Key handler for the deck that consumes left, right, Back and Escape and passes every other key
 * on by returning false. Only the first key-down of a press acts: left moves navigation left,
 * while right, Back and Escape go back through goBack. Key-ups and repeats of these keys are still
 * consumed, so they are not handled anywhere else.
 */
package com.cymevia.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class StableLiveDeckKeyHandler(
    private val onInteract: () -> Unit,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val navigation: LiveNavigation,
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val handled = event.key == Key.DirectionLeft ||
            event.key == Key.DirectionRight ||
            event.key == Key.Back ||
            event.key == Key.Escape
        if (!handled) return false

        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
            onInteract()
            when (event.key) {
                Key.DirectionLeft -> onNavigation(navigation.left())
                Key.DirectionRight,
                Key.Back,
                Key.Escape,
                -> goBack(navigation, onClose, onNavigation)
            }
        }
        return true
    }
}
