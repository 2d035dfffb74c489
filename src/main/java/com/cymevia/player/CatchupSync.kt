/*
 * Pairs a list of channel entries with a count of unavailable sources.
 */
package com.cymevia.player

data class CatchupSync(
    val entries: List<Channel>,
    val unavailableSources: Int
)
