package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Captures a key, enabled flag, callbacks and four states, then forwards them unchanged to
 * contentKeyCallbackAction on each call.
 */
internal class ContentKeyCallbackAction(
    private val key: String,
    private val enabled: Boolean,
    private val onFirst: (Boolean) -> Unit,
    private val onSecond: (String) -> Unit,
    private val first: MutableState<String>,
    private val second: MutableState<String>,
    private val third: MutableState<String>,
    private val fourth: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = contentKeyCallbackAction(key, enabled, onFirst, onSecond, first, second, third, fourth)
}

/**
 * One key of the parental settings keypad. Digits fill the current PIN, then, while changing the
 * PIN, the new PIN and its confirmation, six digits each; "⌫" takes back the last digit typed. OK
 * asks onEnabledChange for the opposite of enabled, or, while changing, hands the new PIN to
 * onPinChange. Both callbacks check the current PIN.
 */
internal fun contentKeyCallbackAction(
    key: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onPinChange: (String) -> Unit,
    pin: MutableState<String>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    changing: MutableState<Boolean>
) {
    val fields = if (changing.value) listOf(pin, newPin, confirmPin) else listOf(pin)
    when (key) {
        "⌫" -> fields.lastOrNull { it.value.isNotEmpty() }?.let { it.value = it.value.dropLast(1) }
        "OK" -> if (changing.value) onPinChange(newPin.value) else onEnabledChange(!enabled)
        else -> fields.firstOrNull { it.value.length < 6 }?.let { it.value += key }
    }
}
