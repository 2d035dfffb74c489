package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val pinKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK")

/** Six dots for a PIN field, filled for the digits typed. */
internal fun pinDots(pin: String): String = (0 until 6).joinToString(" ") { if (it < pin.length) "●" else "○" }

/**
 * The frame of the PIN dialogs: title, the caller's content, a remote-friendly keypad whose keys
 * run onKey(key), and Cancel. Back or a tap outside also dismisses.
 */
@Composable
internal fun TvPinDialogFrame(
    title: String,
    onKey: (String) -> () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    CompactAppDialog(designHeight = 470f, onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .heightIn(max = LocalDialogHeight.current)
                .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
                .background(Color(0xFF171615), RoundedCornerShape(16.dp))
                .padding(horizontal = 17.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(tr(title), color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // As in the settings dialogs, only the body scrolls under the height cap, so the keypad
            // and Cancel stay on screen.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content
            )
            pinKeys.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { key ->
                        Button(
                            onClick = onKey(key),
                            modifier = Modifier.weight(1f).height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (key == "OK") Gold else Color(0xFF2A2622),
                                contentColor = if (key == "OK") Black else Color.White
                            )
                        ) { TvPinDialogFrameAction(key)(this) }
                    }
                }
            }
            SettingsFocusItem(tr("Cancel"), Modifier.fillMaxWidth().height(36.dp), onClick = onDismiss)
        }
    }
}

/**
 * The PIN prompt in front of locked content. While prompt is true it asks for the parental PIN;
 * the right PIN closes it and runs the pending action once, Cancel drops the action. Compose it
 * all the time (it shows nothing while prompt is false).
 */
@Composable
internal fun TvPinDialog(
    store: ContentControlStore,
    prompt: MutableState<Boolean>,
    action: MutableState<(() -> Unit)?>
) {
    // Kept while the prompt is closed, so closing and reopening it does not lift a lockout.
    val failures = remember { mutableIntStateOf(0) }
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val lockedUntil = remember { mutableStateOf(0L) }
    if (!prompt.value) return
    val onAction: () -> Unit = {
        val pending = action.value
        action.value = null
        pending?.invoke()
    }
    TvPinDialogFrame(
        title = "Parental Control",
        onKey = { key -> ContentStoreKeyAction(key, store, onAction, failures, pin, error, lockedUntil, prompt) },
        onDismiss = {
            prompt.value = false
            action.value = null
            pin.value = ""
            error.value = ""
        }
    ) {
        Text("Enter the 6-digit PIN", color = Color.White)
        Text(pinDots(pin.value), color = Gold, style = MaterialTheme.typography.titleLarge)
        if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFFF6B6B))
    }
}
