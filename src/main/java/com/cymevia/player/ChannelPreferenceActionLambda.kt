/*
 * ChannelPreferenceActionLambda holds a channel, the preferences, a time value and the history
 * state, so channelPreferenceAction runs later as a no-argument action with exactly these values.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class ChannelPreferenceActionLambda(
    val channel: Channel,
    val preferences: SharedPreferences,
    val millis: Long,
    val state: MutableState<List<HistoryEntry>>
) : Function0<Unit> {
    override fun invoke(): Unit =
        channelPreferenceAction(
            this.channel,
            this.preferences,
            this.millis,
            this.state
        )
}
