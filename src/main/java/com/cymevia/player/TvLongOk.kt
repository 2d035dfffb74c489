package com.cymevia.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Holding a remote's OK key runs onLongOk once, on the first key repeat. The repeats and the key
 * up that end that hold are consumed, so the hold is not also taken as a click; a short press
 * passes through untouched.
 */
fun Modifier.tvLongOk(onLongOk: () -> Unit): Modifier = composed {
    val held = remember { mutableStateOf(false) }
    onPreviewKeyEvent { event ->
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) {
            return@onPreviewKeyEvent false
        }
        when (event.type) {
            KeyEventType.KeyDown -> if (event.nativeKeyEvent.repeatCount == 0) {
                held.value = false
                false
            } else {
                if (!held.value) {
                    held.value = true
                    onLongOk()
                }
                true
            }
            KeyEventType.KeyUp -> held.value.also { held.value = false }
            else -> false
        }
    }
}
