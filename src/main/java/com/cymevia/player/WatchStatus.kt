/*
 * Watch state: seen and completed flags plus a progress fraction, all defaulting off.
 */
package com.cymevia.player

data class WatchStatus(val seen: Boolean = false, val completed: Boolean = false, val fraction: Float = 0f)
