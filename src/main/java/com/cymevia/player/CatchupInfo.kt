/*
 * Holds a channel's catch-up mode, URL template and archive days.
 */
package com.cymevia.player

data class CatchupInfo(
    val mode: String,
    val template: String = "",
    val days: Int = 0,
)
