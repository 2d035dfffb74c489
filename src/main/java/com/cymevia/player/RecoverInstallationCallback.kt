/*
 * Turns a recovery request from the screen into background work. invoke sets the busy flag and
 * clears the old error, then launches recoverInstallation in the given scope. It passes the same
 * state holders, not their values, so that function sees what the user typed when it runs.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback bound to the screen's state holders. It keeps the MutableState objects,
 * not copies of their values.
 */
class RecoverInstallationCallback(
    private val scope: CoroutineScope,
    private val mac: MutableState<String>,
    private val deviceKey: MutableState<String>,
    private val context: Context,
    private val restoreKey: MutableState<String>,
    private val show: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Both flags are set before launch returns, so the screen shows busy with no stale error
        // before the coroutine starts.
        busy.value = true
        error.value = ""
        scope.launch {
            recoverInstallation(
                context = context,
                mac = mac,
                deviceKey = deviceKey,
                restoreKey = restoreKey,
                showDialog = show,
                errorMessage = error,
                isBusy = busy,
            )
        }
    }
}
