package com.cymevia.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Binds one key and its dialog state to contentStoreKeyAction, so the call can be passed around as
 * a plain () -> Unit.
 */
private class ContentStoreKeyAction(
    private val key: String,
    private val store: ContentControlStore,
    private val onAction: () -> Unit,
    private val counter: MutableIntState,
    private val pinState: MutableState<String?>,
    private val confirmState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() = contentStoreKeyAction(key, store, onAction, counter, pinState, confirmState, errorState, busyState)
}
