/*
 * Wraps a channel action as a no-argument function: it holds the prefs, entry generation and
 * position and duration states, then forwards them to handleAction when invoked.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class ChannelAction(
    private val channel: Channel,
    private val prefs: SharedPreferences,
    private val recoveredGenerationAtEntry: Long,
    private val positionsState: MutableState<Map<String, Long>>,
    private val durationsState: MutableState<Map<String, Long>>,
) : () -> Any? {
    override fun invoke(): Any {
        return channel.handleAction(prefs, recoveredGenerationAtEntry, positionsState, durationsState)
    }
}
