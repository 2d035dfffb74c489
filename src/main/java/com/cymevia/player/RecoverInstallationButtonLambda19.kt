/*
 * Captures a fixed set of recovery-form arguments so a two-argument function taking a composer can
 * replay the same call to recoverInstallationButtonLambda19.
 */
package com.cymevia.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Every field is set once at construction, so repeated invocations pass identical values; only the
 * composer and the integer vary per call.
 */
class RecoverInstallationButtonLambda19(
    private val mac: String,
    private val deviceKey: String,
    private val onMac: (String) -> Unit,
    private val busy: Boolean,
    private val error: String,
    private val restoreKey: String,
    private val macRequester: FocusRequester,
    private val deviceKeyRequester: FocusRequester,
    private val enabled: Boolean,
    private val restoreKeyRequester: FocusRequester,
    private val onRecover: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The three stored change values pass through unchanged, while the invoke integer becomes
        // the force argument and the composer is forwarded as given.
        recoverInstallationButtonLambda19(
            mac = mac,
            deviceKey = deviceKey,
            onMac = onMac,
            busy = busy,
            error = error,
            restoreKey = restoreKey,
            macRequester = macRequester,
            deviceKeyRequester = deviceKeyRequester,
            enabled = enabled,
            restoreKeyRequester = restoreKeyRequester,
            onRecover = onRecover,
            `$changed` = changed,
            `$changed1` = changed1,
            `$changed2` = changed2,
            `$composer` = p1,
            `$force` = p2,
        )
    }
}
