/*
 * One row of a live list, where the channel, logo, source and count are optional.
 */
package com.cymevia.player

data class LiveDeckRow(
    val key: String,
    val name: String,
    val channel: Channel? = null,
    val logo: String = "",
    val sourceId: String = "",
    val count: Int? = null,
)
