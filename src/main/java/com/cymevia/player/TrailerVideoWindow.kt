package com.cymevia.player

import android.content.Context
import unnamed.PlaybackCallback
import unnamed.TrailerDialog

/**
 * Full-screen window that plays a YouTube trailer by its video id in a WebView
 * ([TrailerDialog]); its Back button and a cancel (Back key) call [onClose].
 */
class TrailerVideoWindow(context: Context, videoId: String, title: String, onClose: () -> Unit) {
    private val dialog = TrailerDialog(context, videoId, title, PlaybackCallback { onClose() })

    fun show() {
        dialog.dialog.show()
        dialog.loadTrailer()
    }

    /** Pauses the trailer and the WebView while the activity is paused. */
    fun pause() {
        dialog.webView?.run {
            evaluateJavascript("pauseTrailer();", null)
            onPause()
        }
    }

    /** The WebView runs again; the trailer stays paused until Play is pressed. */
    fun resume() {
        dialog.webView?.onResume()
    }

    fun close() = dialog.close()
}
