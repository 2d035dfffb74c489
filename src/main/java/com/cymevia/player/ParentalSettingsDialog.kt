/*
 * Holds the typed PINs, the mode and the message in remembered Compose state, and passes them with
 * two callbacks to ContentKeyCallbackAction for each key that TvPinDialogFrame reports. One
 * callback switches the lock, but only after store.verifyPin accepts the current PIN. The other
 * checks the new PIN against its confirmation before it calls store.changePin. Both end by
 * clearing all three fields, so every attempt starts from empty fields.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Parental control settings: shows whether the lock is on, turns it on or off with the current
 * PIN, and changes the PIN (current, new, confirm). A device without a PIN gets the factory PIN
 * 000000 when this opens.
 */
@Composable
internal fun ParentalSettingsDialog(store: ContentControlStore, onDismiss: () -> Unit) {
    // Keyed on store, so the factory PIN check runs again only when a different store is passed.
    LaunchedEffect(store) { store.ensureFactoryPin() }
    val pin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val changing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val clear = {
        pin.value = ""
        newPin.value = ""
        confirmPin.value = ""
    }
    // The typed PIN is cleared whether or not it matched, and a correct PIN also clears any
    // earlier error message.
    val onEnabledChange: (Boolean) -> Unit = { value ->
        if (store.verifyPin(pin.value)) {
            store.updateParentalEnabled(value)
            message.value = ""
        } else {
            message.value = "Wrong PIN"
        }
        clear()
    }
    val onPinChange: (String) -> Unit = { value ->
        message.value = when {
            // This check runs before the store is called, so a new PIN that is not six digits
            // long, or that differs from the confirmation, never reaches changePin.
            value.length != 6 || value != confirmPin.value -> "The new PINs do not match"
            // Only a successful change leaves change mode; on a wrong current PIN the mode stays
            // open for another try.
            store.changePin(pin.value, value) -> "PIN changed".also { changing.value = false }
            else -> "Wrong PIN"
        }
        clear()
    }
    TvPinDialogFrame(
        title = "Parental Control",
        onKey = { key -> ContentKeyCallbackAction(key, store.enabled, onEnabledChange, onPinChange, pin, newPin, confirmPin, changing) },
        onDismiss = onDismiss
    ) {
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF202123), RoundedCornerShape(9.dp)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { ParentalSettingsStatus(store)(this) }
        // Offers the opposite of the current state: with the lock on, it asks for the PIN to turn
        // the lock off.
        Text(
            if (changing.value) "Current PIN, then the new PIN twice, then OK" else "Enter the PIN, then OK to turn the lock ${if (store.enabled) "off" else "on"}",
            color = Color.White,
            style = MaterialTheme.typography.bodySmall
        )
        Text(pinDots(pin.value), color = Gold)
        if (changing.value) {
            Text(pinDots(newPin.value), color = Gold)
            Text(pinDots(confirmPin.value), color = Gold)
        }
        // The colour is chosen by comparing the message with the success text, so that text must
        // stay identical to the one set in onPinChange.
        if (message.value.isNotEmpty()) Text(message.value, color = if (message.value == "PIN changed") Gold else Color(0xFFFF6B6B))
        SettingsFocusItem(
            if (changing.value) "Cancel PIN change" else "Change PIN",
            Modifier.fillMaxWidth().height(36.dp),
            changing.value
        ) {
            // Switching mode in either direction drops the message and every typed digit.
            changing.value = !changing.value
            message.value = ""
            clear()
        }
    }
}
