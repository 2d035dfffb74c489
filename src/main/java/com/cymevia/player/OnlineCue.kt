/*
 * One subtitle cue: start and end times in milliseconds plus its text.
 */
package com.cymevia.player

data class OnlineCue(val start: Long, val end: Long, val text: String)
