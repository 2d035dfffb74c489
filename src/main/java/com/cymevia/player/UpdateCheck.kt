package com.cymevia.player

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun checkForUpdate(context: Context): World4KUpdateRelease? {
    return try {
        World4KUpdateChecker.check(context)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
}
