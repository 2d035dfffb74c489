package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds one fixed snapshot of the form values, callbacks and modifier, so every invoke repeats the
 * same call.
 */
class RecoveryDeviceFormContent(
    private val mac: String,
    private val deviceKey: String,
    private val restoreKey: String,
    private val busy: Boolean,
    private val error: String,
    private val onMac: (String) -> Unit,
    private val onDeviceKey: (String) -> Unit,
    private val onRestoreKey: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onRecover: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // Every argument comes from construction.
        RecoveryDeviceForm(
            mac = mac,
            deviceKey = deviceKey,
            restoreKey = restoreKey,
            busy = busy,
            error = error,
            onMac = onMac,
            onDeviceKey = onDeviceKey,
            onRestoreKey = onRestoreKey,
            onDismiss = onDismiss,
            onRecover = onRecover,
            modifier = modifier,
        )
    }
}
