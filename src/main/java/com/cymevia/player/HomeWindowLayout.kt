/*
 * Holds four float sizes used to lay out a home window.
 */
package com.cymevia.player

data class HomeWindowLayout(
    val frameHeight: Float,
    val headerHeight: Float,
    val actionHeight: Float,
    val gap: Float,
)
