package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Binds a channel and its arguments so the action can be passed as a plain callback.
 */
private class ChannelAction(
    private val channel: Channel,
    private val prefs: SharedPreferences,
    private val accessLaunchStartedAt: Long,
    private val positionsState: MutableState<*>,
    private val durationsState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any {
        return channel.handleAction(prefs, accessLaunchStartedAt, positionsState, durationsState)
    }
}
