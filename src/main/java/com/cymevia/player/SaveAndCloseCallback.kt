package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds a category, preferences and 27 state holders so saveAndClose can run later as a
 * no-argument callback.
 */
class SaveAndCloseCallback(
    private val category: String,
    private val preferences: SharedPreferences,
    private val state0: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<String>,
    private val state9: MutableState<String>,
    private val state10: MutableIntState,
    private val state11: MutableState<String>,
    private val state12: MutableState<String>,
    private val state13: MutableFloatState,
    private val state14: MutableFloatState,
    private val state15: MutableState<Boolean>,
    private val state16: MutableState<Boolean>,
    private val state17: MutableIntState,
    private val state18: MutableState<Boolean>,
    private val state19: MutableState<Boolean>,
    private val state20: MutableIntState,
    private val state21: MutableIntState,
    private val state22: MutableIntState,
    private val state23: MutableState<Int>,
    private val state24: MutableIntState,
    private val state25: MutableState<Int>,
    private val state26: MutableState<String?>,
) : Function0<Any?> {
  public override fun invoke(): Any? {
    // Arguments are positional and many share a type, so a reordered state still compiles while
    // wiring the wrong value. The order must match saveAndClose's parameters.
    return saveAndClose(category, preferences, state0, state1, state2, state3, state4, state5, state6,
        state7, state8, state9, state10, state11, state12, state13, state14, state15, state16,
        state17, state18, state19, state20, state21, state22, state23, state24, state25, state26)
  }
}
