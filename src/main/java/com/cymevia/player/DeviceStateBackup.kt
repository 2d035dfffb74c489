/*
 * Forwards a device-state backup, always passing the application context rather than the caller's.
 */
package com.cymevia.player

import android.content.Context

internal suspend fun backupDeviceState(context: Context) {
    World4KDeviceApi.backupDeviceState(context.applicationContext)
}
