package com.cymevia.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestChannelRowFocus(channelRowFocus: FocusRequester) {
    // Wait for the next frame before requesting focus.
    withFrameNanos { }
    // Any exception from requestFocus is discarded rather than reaching the caller.
    runCatching {
        channelRowFocus.requestFocus()
    }
}
