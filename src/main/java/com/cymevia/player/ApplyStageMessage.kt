package com.cymevia.player

import androidx.compose.runtime.MutableState

/** Shows the playlist/account apply progress line. */

internal fun setApplyStage(applyStage: MutableState<String>, message: String) {
    // Writes the state directly; callers off the main thread use applyStage instead.
    applyStage.value = message
}
