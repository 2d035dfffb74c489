/*
 * Holds icon, text and gap sizes, plus subtitle visibility, for one home tile.
 */
package com.cymevia.player

data class HomeTileLayout(val iconSize: Float, val titleSize: Float, val subtitleSize: Float, val gap: Float, val showSubtitle: Boolean)
