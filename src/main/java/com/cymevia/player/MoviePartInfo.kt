/*
 * Pairs a base string with a part number.
 */
package com.cymevia.player

data class MoviePartInfo(
    val base: String,
    val number: Int,
)
