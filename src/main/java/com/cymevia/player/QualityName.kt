/*
 * Holds the quality of a variant; a lower rank counts as a step down when switching.
 */
package com.cymevia.player

data class QualityName(
    val base: String,
    val label: String,
    val rank: Int
)
