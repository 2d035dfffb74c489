/*
 * Runs the update check on the IO dispatcher and turns any failure into a null result.
 */
package com.cymevia.player

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(context: Context): World4KUpdateRelease? {
    return try {
        withContext(Dispatchers.IO) { World4KUpdateChecker.check(context) }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
}
