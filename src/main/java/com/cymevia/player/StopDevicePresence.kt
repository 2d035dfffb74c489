/*
 * Adds nothing on entry; its only work happens when it leaves composition.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// On dispose, detaches the status observer and stops device presence reporting.

@Composable
internal fun StopDevicePresence(statusLifecycle: LifecycleOwner, observer: LifecycleEventObserver, context: Context) {
    // Changing the lifecycle owner, observer or context disposes the old effect first, so this
    // teardown also runs on a key change.
    DisposableEffect(statusLifecycle, observer, context) {
        onDispose {
            statusLifecycle.lifecycle.removeObserver(observer)
            DevicePresence.stop(context.applicationContext)
        }
    }
}
