/*
 * Holds one audio track option: its title, its detail and whether it is selected.
 */
package com.cymevia.player

internal data class AudioTrackChoice(
    val title: String,
    val detail: String,
    val selected: Boolean,
)
