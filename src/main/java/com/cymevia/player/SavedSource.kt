/*
 * Describes one saved source; without an explicit id, each instance gets a random UUID.
 */
package com.cymevia.player

import java.util.UUID

data class SavedSource(
    val name: String,
    val mode: String,
    val url: String,
    val id: String = UUID.randomUUID().toString(),
    val localText: String = "",
    val panelId: String = "",
    val isProtected: Boolean = false,
)
