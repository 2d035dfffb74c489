package com.cymevia.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ManageOptionsKeyHandler(
    private val ignoreOpeningKeyRelease: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Center, Enter and NumPadEnter are all treated as the key that opens this menu.
        val isOpenKey = event.key == Key.DirectionCenter ||
            event.key == Key.Enter ||
            event.key == Key.NumPadEnter
        // Consumes only the key-up of an opening key while the flag is set; key-down passes
        // through.
        return isIgnoringOpeningKeyRelease(ignoreOpeningKeyRelease) &&
            isOpenKey &&
            event.type == KeyEventType.KeyUp &&
            run {
                // Short-circuiting means the flag is cleared only when the whole match succeeds.
                clearIgnoringOpeningKeyRelease(ignoreOpeningKeyRelease, false)
                true
            }
    }
}

/**
 * True while the menu still waits for the release of the OK press that opened it.
 */
internal fun isIgnoringOpeningKeyRelease(ignoreOpeningKeyRelease: MutableState<Boolean>): Boolean =
    ignoreOpeningKeyRelease.value

/**
 * Sets the wait flag to value; the key handler passes false once the opening release is consumed.
 */
internal fun clearIgnoringOpeningKeyRelease(ignoreOpeningKeyRelease: MutableState<Boolean>, value: Boolean) {
    ignoreOpeningKeyRelease.value = value
}
