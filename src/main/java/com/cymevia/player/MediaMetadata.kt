package com.cymevia.player

/**
 * Metadata block of a details response. Every field defaults to empty.
 */
data class MediaMetadata(
    val title: String = "",
    val plot: String = "",
    val genre: String = "",
    val year: String = "",
    val director: String = "",
    val cast: String = "",
    val rating: String = "",
    val duration: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val trailer: String = "",
)
