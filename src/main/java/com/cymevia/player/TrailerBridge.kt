package com.cymevia.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** JavaScript bridge that posts trailer player events to the main thread while active. */
class TrailerBridge(private val onStatus: (TrailerStatus) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var active = true

    /**
     * Called from JavaScript off the main thread, so the status is posted to the main looper.
     */
    @JavascriptInterface fun event(name: String, code: Int) {
        val status = trailerEvent(name, code) ?: return
        main.post { if (active) onStatus(status) }
    }

    /**
     * Clears queued posts. The active flag drops any posted afterwards.
     */
    fun close() { active = false; main.removeCallbacksAndMessages(null) }
}
