package com.cymevia.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Key handler for channel list navigation.
 * A Left key press launches bouquet navigation and is consumed.
 */
class ChannelListKeyHandler(
    private val onNavigateToBouquet: (suspend () -> Unit)?,
    private val navigationScope: CoroutineScope
) {
    /**
     * Only KeyDown is matched, so the matching KeyUp passes through. With no navigation callback,
     * Left is not consumed either.
     */
    fun handleKey(event: KeyEvent): Boolean {
        return if (onNavigateToBouquet != null && 
            event.type == KeyEventType.KeyDown && 
            event.key == Key.DirectionLeft) {
            // Launch bouquet navigation and consume the event
            navigationScope.launch {
                onNavigateToBouquet.invoke()
            }
            true
        } else {
            // Let other key events pass through
            false
        }
    }
}
