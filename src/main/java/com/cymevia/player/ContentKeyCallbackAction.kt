package com.cymevia.player

import androidx.compose.runtime.MutableState

/**
 * Captures a key, enabled flag, callbacks and four states, then forwards them unchanged to
 * contentKeyCallbackAction on each call.
 */
private class ContentKeyCallbackAction(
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
