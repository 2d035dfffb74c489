package com.cymevia.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Makes sure this device is registered with the backend. */

suspend fun ensureDeviceRegistered(context: Context): World4KDeviceApi.Result =
    withContext(Dispatchers.IO) {
        // Runs the registration call on the IO dispatcher, off the main thread.
        World4KDeviceApi.ensureRegistered(context)
    }
