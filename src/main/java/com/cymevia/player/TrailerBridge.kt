package com.cymevia.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import unnamed.CommonUtils
import unnamed.PlayerEvent

/** One trailer player event: its state and the status line text. */
typealias TrailerStatus = PlayerEvent

/** Maps a page message and its code to a status, or null for a message the window ignores. */
fun trailerEvent(name: String, code: Int): TrailerStatus? = CommonUtils.playerStatus(name, code)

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
