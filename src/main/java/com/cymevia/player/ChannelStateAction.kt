package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Binds a channel and one state so handleStateAction can run as a callback.
 */
private class ChannelStateAction(
    private val channel: Channel,
    private val prefs: SharedPreferences,
    private val accessLaunchStartedAt: Long,
    private val state: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any {
        return channel.handleStateAction(prefs, accessLaunchStartedAt, state)
    }
}
