/*
 * Runs device recovery on the IO dispatcher, then writes the outcome back into Compose state: on
 * success it closes the dialog, on failure it shows the message.
 */
package com.cymevia.player

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverInstallation(
    context: Context,
    mac: MutableState<String>,
    deviceKey: MutableState<String>,
    restoreKey: MutableState<String>,
    showDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    isBusy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        // Exceptions become a failed result, so the busy flag is still cleared.
        runCatching {
            World4KDeviceApi.recoverInstallation(context, mac.value, deviceKey.value, restoreKey.value)
        }.getOrElse {
            World4KDeviceApi.Result(false, "Recovery did not finish. Please retry.")
        }
    }
    if (result.success) {
        showDialog.value = false
        (context as? Activity)?.recreate()
    } else {
        errorMessage.value = result.message
    }
    isBusy.value = false
}
