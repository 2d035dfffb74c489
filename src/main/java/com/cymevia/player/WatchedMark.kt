/*
 * A saved playback mark; fraction stays 0 without a duration, under 3000 ms or past 95 %, else it
 * is position/duration.
 */
package com.cymevia.player

data class WatchedMark(val key: String, val sourceId: String, val seriesKey: String, val position: Long, val duration: Long, val completed: Boolean, val sequence: Long = 0L) { val fraction: Float get() = if (duration <= 0L || position < 3_000L || position >= duration * .95) 0f else (position.toFloat() / duration).coerceIn(0f,1f) }
