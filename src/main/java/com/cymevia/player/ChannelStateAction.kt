/*
 * Wraps a channel's state action as a no-argument function, holding its arguments until invoked,
 * then forwarding them to handleStateAction.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class ChannelStateAction(
    private val channel: Channel,
    private val prefs: SharedPreferences,
    private val recoveredGenerationAtEntry: Long,
    private val state: MutableState<Channel?>,
) : () -> Any? {
    override fun invoke(): Any {
        return channel.handleStateAction(prefs, recoveredGenerationAtEntry, state)
    }
}
