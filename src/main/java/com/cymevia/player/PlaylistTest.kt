/*
 * Runs a playlist connection check on the IO dispatcher, then publishes the resulting message to
 * the shared state and the callback before clearing the pending flag.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPlaylistTest(
    link: String,
    onTestResult: (String) -> Unit,
    localMessage: MutableState<String>,
    pendingTest: MutableState<Boolean>,
) {
    // Every outcome becomes a string, so callers always receive a message to show.
    val result = withContext(Dispatchers.IO) {
        try {
            testPlaylistConnection(link)
        } catch (e: PlaylistReadException) {
            e.message ?: "Playlist check failed"
        } catch (e: Exception) {
            "Connection failed: ${e.javaClass.simpleName}. Check server and URL."
        }
    }
    localMessage.value = result
    onTestResult(result)
    // Cleared only after the result is published.
    pendingTest.value = false
}
