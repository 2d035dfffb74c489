/*
 * Adds up playing time from each playing span when playback state changes, and decides when a
 * watch report may be sent.
 */
package com.cymevia.player

/** Accumulates active playback time across pauses and rate-limits watch reports. */
class PlaybackWatchObservation(initialPlaying: Boolean, now: Long) {
    private var elapsedMillis = 0L
    private var playingSince: Long? = if (initialPlaying) now else null
    private var lastReport: Long? = null

    fun playingChanged(playing: Boolean, now: Long) {
        playingSince?.let { elapsedMillis += (now - it).coerceAtLeast(0) }
        playingSince = if (playing) now else null
    }

    fun shouldReport(now: Long, force: Boolean = false): Boolean {
        val current = playingSince?.let { (now - it).coerceAtLeast(0) } ?: 0L
        // Example: 2,500 ms stored plus 400 ms current is below 3,000, so no report.
        if (elapsedMillis + current < 3_000) return false
        val previous = lastReport
        // force skips the 10-second gap but not the 3-second minimum.
        if (!force && previous != null && now - previous < 10_000) return false
        lastReport = now
        return true
    }
}
