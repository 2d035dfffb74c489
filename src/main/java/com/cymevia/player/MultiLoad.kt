/*
 * Holds loaded channel entries together with their notice messages.
 */
package com.cymevia.player

data class MultiLoad(
    val entries: List<Channel>,
    val notices: List<String>,
)
