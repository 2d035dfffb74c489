package com.cymevia.player

/** Rendered strings of one Saved-row card. */
data class VodSavedRow(
    val item: Channel,
    val title: String,
    val caption: String,
    val progress: Float,
)
