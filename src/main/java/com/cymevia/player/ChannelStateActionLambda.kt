package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Binds fifteen MutableState<*> holders, two Long millis values, the preferences and the context
 * so channelStateAction runs as a no-argument action. The holders are shared by reference, not
 * copied.
 */
class ChannelStateActionLambda(
    val channel: Channel,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val preferences: SharedPreferences,
    val context: Context,
    val firstMillis: Long,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>,
    val tenthState: MutableState<*>,
    val eleventhState: MutableState<*>,
    val twelfthState: MutableState<*>,
    val thirteenthState: MutableState<*>,
    val fourteenthState: MutableState<*>,
    val fifteenthState: MutableState<*>,
    val secondMillis: Long
) : Function0<Unit> {
    /**
     * All fifteen holders have the same type. Shifting one position still compiles but makes the
     * action work on the wrong state.
     */
    override fun invoke(): Unit =
        channelStateAction(
            this.channel,
            this.firstState,
            this.secondState,
            this.thirdState,
            this.fourthState,
            this.preferences,
            this.context,
            this.firstMillis,
            this.fifthState,
            this.sixthState,
            this.seventhState,
            this.eighthState,
            this.ninthState,
            this.tenthState,
            this.eleventhState,
            this.twelfthState,
            this.thirteenthState,
            this.fourteenthState,
            this.fifteenthState,
            this.secondMillis
        )
}
