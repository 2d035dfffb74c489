package com.cymevia.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds one fixed snapshot of the form values, callbacks and modifier, so every invoke repeats the
 * same call. The three changed ints are passed through untouched.
 */
class RecoverInstallationButtonLambda12(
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
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The composer and int from the caller go in as `$composer` and `$force`. Every other
        // argument comes from construction.
        recoverInstallationButtonLambda12(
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
            `$changed` = changed,
            `$changed1` = changed1,
            `$changed2` = changed2,
            `$composer` = p1,
            `$force` = p2,
        )
    }
}
