package com.cymevia.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * serverStart defaults to empty when not given.
 */
data class ArchiveProgramme(
    val title: String,
    val start: Long,
    val end: Long,
    val serverStart: String = "",
    val description: String = "",
) {
    // start and end are epoch seconds; the labels follow the device locale and time zone.
    val startLabel: String get() = SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault()).format(Date(start * 1000))
    val endLabel: String get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(end * 1000))
}
