package com.cymevia.player

/**
 * serverStart defaults to empty when not given.
 */
internal data class ArchiveProgramme(
    val title: String,
    val start: Long,
    val end: Long,
    val serverStart: String = "",
)
