package com.cymevia.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Binds one key and its dialog state to contentStoreKeyAction, so the call can be passed around as
 * a plain () -> Unit.
 */
internal class ContentStoreKeyAction(
    private val key: String,
    private val store: ContentControlStore,
    private val onAction: () -> Unit,
    private val counter: MutableIntState,
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val lockedUntilState: MutableState<Long>,
    private val promptState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = contentStoreKeyAction(key, store, onAction, counter, pinState, errorState, lockedUntilState, promptState)
}

/**
 * One key of the PIN prompt's keypad: a digit (up to six), "⌫" or "OK". OK checks the PIN; a right
 * PIN closes the prompt and runs onAction, a wrong one is refused and counted, and five wrong PINs
 * in a row lock the keypad for 30 seconds.
 */
internal fun contentStoreKeyAction(
    key: String,
    store: ContentControlStore,
    onAction: () -> Unit,
    failures: MutableIntState,
    pin: MutableState<String>,
    error: MutableState<String>,
    lockedUntil: MutableState<Long>,
    prompt: MutableState<Boolean>
) {
    val now = System.currentTimeMillis()
    if (now < lockedUntil.value) {
        error.value = "Too many wrong PINs. Try again in ${(lockedUntil.value - now + 999) / 1000} s"
        return
    }
    when (key) {
        "⌫" -> pin.value = pin.value.dropLast(1)
        "OK" -> {
            if (store.verifyPin(pin.value)) {
                failures.intValue = 0
                pin.value = ""
                error.value = ""
                prompt.value = false
                onAction()
            } else {
                failures.intValue++
                pin.value = ""
                if (failures.intValue >= 5) {
                    failures.intValue = 0
                    lockedUntil.value = now + 30_000L
                    error.value = "Too many wrong PINs. Try again in 30 s"
                } else {
                    error.value = "Wrong PIN"
                }
            }
        }
        else -> if (pin.value.length < 6) {
            pin.value += key
            error.value = ""
        }
    }
}
