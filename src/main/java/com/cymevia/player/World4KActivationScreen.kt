/*
 * Shows a screen where the user enters an 8-character activation key and sends it to
 * ActivationTransfer.transfer, which runs on the IO dispatcher. The state values key, busy,
 * success and message together decide which controls appear and which are enabled. After a
 * successful transfer, the Back button and the system back both call onTransferred instead of
 * onBack, and both are ignored while busy. The two helper functions at the end reduce a text field
 * value to at most 12 hex characters and remap its selection into the shortened text.
 */
package com.cymevia.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * If no onTransferred is given it defaults to onBack, so success and cancel then leave the screen
 * the same way.
 */
@Composable
fun World4KActivationScreen(
    onBack: () -> Unit,
    onTransferred: () -> Unit = onBack
) {
    // The application context, not the composable's own context, is what gets passed to the
    // background transfer call.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // key holds at most 8 uppercase letters or digits, kept that way by the field's onValueChange.
    // success hides the input and submit button once set, and message is cleared on every edit.
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // While a transfer is running, back presses are swallowed, so the screen cannot be left
    // mid-transfer.
    BackHandler {
        if (!busy) {
            if (success) onTransferred() else onBack()
        }
    }

    PhysicalPlayerDensity {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is capped at 560dp wide and scrolls, so it still fits when imePadding
            // shrinks the space for the keyboard.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .background(Color(0xE6101010), RoundedCornerShape(16.dp))
                    .border(1.dp, Color(0xFFE9BF62), RoundedCornerShape(16.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = tr("Transfer your old app activation to this app"),
                    modifier = Modifier.testTag("transfer_title"),
                    color = Color(0xFFE9BF62),
                    style = MaterialTheme.typography.titleLarge,
                )

                // The key field is only composed before success, because a transferred key has
                // nothing left to edit.
                if (!success) {
                    // Input is filtered, uppercased and cut to 8 characters; for example "ab-12
                    // cd34ef" becomes "AB12CD34". Each edit also clears any earlier message, and
                    // the password transformation masks what is shown.
                    OutlinedTextField(
                        value = key,
                        onValueChange = {
                            key = it.filter(Char::isLetterOrDigit).uppercase().take(8)
                            message = ""
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("transfer_key"),
                        label = { Text(tr("Activation key")) },
                        singleLine = true,
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFFE9BF62),
                            unfocusedBorderColor = Color(0xFF8F7540),
                            cursorColor = Color(0xFFE9BF62),
                            focusedLabelColor = Color(0xFFE9BF62),
                            unfocusedLabelColor = Color(0xFFCCC6B7),
                        ),
                    )
                }

                // Messages go through tr before display; success text is gold, while failure text
                // from the transfer result is white.
                if (message.isNotEmpty()) {
                    Text(
                        text = tr(message),
                        modifier = Modifier.testTag("transfer_message"),
                        color = if (success) Color(0xFFE9BF62) else Color.White,
                    )
                }

                // The progress bar appears only between the submit click and the coroutine
                // resetting busy.
                if (busy) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFE9BF62),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Its action matches the BackHandler: onTransferred after success, onBack
                    // otherwise, and it is disabled while busy.
                    OutlinedButton(
                        onClick = { if (success) onTransferred() else onBack() },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE9BF62)),
                        border = BorderStroke(1.dp, Color(0xFFE9BF62)),
                    ) { Text(tr("Back to Login")) }

                    if (!success) {
                        // Submit is enabled only when not busy and the key is exactly 8 characters
                        // long. The click sets busy right away, which disables both buttons and
                        // the field before the coroutine starts.
                        Button(
                            onClick = {
                                busy = true
                                message = ""
                                val candidate = key.takeIf { it.length == 8 }?.uppercase() ?: key
                                scope.launch {
                                    // The transfer call runs off the main thread. When withContext
                                    // returns, the state updates below run back in the
                                    // composition's coroutine scope, which is what drives
                                    // recomposition.
                                    val result = withContext(Dispatchers.IO) {
                                        ActivationTransfer.transfer(context, candidate)
                                    }
                                    // On success, the result's own message is replaced by a fixed
                                    // text and the key is cleared; on failure, result.message is
                                    // shown and the key is kept so it can be retried.
                                    busy = false
                                    success = result.success
                                    message = if (result.success) {
                                        "Activation transferred successfully"
                                    } else result.message
                                    if (result.success) key = ""
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("transfer_submit"),
                            enabled = !busy && key.length == 8,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFE9BF62),
                                contentColor = Color.Black,
                                disabledContainerColor = Color(0xFF44371F),
                                disabledContentColor = Color(0xFFD7C69F),
                            ),
                        ) {
                            // The label changes while busy, although the button is also disabled
                            // during that time.
                            Text(tr(if (busy) "Transferring activation…" else "Transfer activation"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Accepts hex digits in either case; case is not changed anywhere in these helpers.
 */
private fun Char.isHex() = this in "0123456789abcdefABCDEF"

/**
 * Converts a cursor position in the raw text to the normalized text by counting hex characters
 * before it, capped at 12. For example, in "a:b:c" position 4 covers "a:b:", which has 2 hex
 * characters, so the result is 2.
 */
private fun offset(value: TextFieldValue, sourceOffset: Int): Int =
    value.text.take(sourceOffset).count(Char::isHex).coerceAtMost(12)

/**
 * Keeps only hex characters, at most 12, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". A cursor
 * at raw position 17 maps to 12, the end of the new text.
 */
fun normalizeTransferMac(value: TextFieldValue): TextFieldValue {
    val normalized = value.text.filter(Char::isHex).take(12)
    // Text that is already normalized is returned as the same value, so its selection and IME
    // composition are kept. Otherwise the composition is dropped, because its range refers to the
    // old text.
    if (normalized == value.text) return value
    return TextFieldValue(
        text = normalized,
        selection = TextRange(
            offset(value, value.selection.start),
            offset(value, value.selection.end),
        ),
        composition = null,
    )
}
