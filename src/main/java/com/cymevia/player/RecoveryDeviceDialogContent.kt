/*
 * Centers the recovery form in a full-screen area that stays clear of system bars, cutouts and the
 * on-screen keyboard, and caps the form's size to the space left over.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RecoveryDeviceDialogContent(
    mac: String,
    deviceKey: String,
    restoreKey: String,
    busy: Boolean,
    error: String,
    onMac: (String) -> Unit,
    onDeviceKey: (String) -> Unit,
    onRestoreKey: (String) -> Unit,
    onDismiss: () -> Unit,
    onRecover: () -> Unit,
) {
    // BoxWithConstraints exposes maxHeight, the height left after the insets and padding, so the
    // form can be capped to it below.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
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
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth(0.96f)
                .heightIn(max = maxHeight),
        )
    }
}
