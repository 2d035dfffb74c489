package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Binds sixteen MutableState holders, two Long values (access launch time, recovery generation),
 * the preferences and the context so channelStateAction runs as a no-argument action. The holders
 * are shared by reference, not copied.
 */
class ChannelStateActionLambda(
    val channel: Channel,
    val firstState: MutableState<String>,
    val secondState: MutableState<Channel?>,
    val thirdState: MutableState<Channel?>,
    val fourthState: MutableState<String>,
    val preferences: SharedPreferences,
    val context: Context,
    val firstMillis: Long,
    val fifthState: MutableState<String>,
    val sixthState: MutableState<Job?>,
    val seventhState: MutableState<Channel?>,
    val eighthState: MutableState<List<Channel>>,
    val ninthState: MutableState<String>,
    val tenthState: MutableState<Boolean>,
    val eleventhState: MutableState<String?>,
    val twelfthState: MutableState<List<Channel>>,
    val thirteenthState: MutableState<List<Channel>>,
    val fourteenthState: MutableState<List<HistoryEntry>>,
    val fifteenthState: MutableState<Boolean>,
    val secondMillis: Long,
    val sixteenthState: MutableState<String>
) : Function0<Unit> {
    /**
     * Several holders share a type. Shifting one position still compiles but makes the action
     * work on the wrong state.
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
            this.secondMillis,
            this.sixteenthState.value
        )
}
