package com.cymevia.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Posts the apply progress message on the main thread.

internal suspend fun applyStage(applyStage: MutableState<String>, message: String) = withContext(Dispatchers.Main) {
    // Switching to Main keeps the state write on the UI thread.
    setApplyStage(applyStage, message)
}
