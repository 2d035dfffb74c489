/*
 * One subtitle option, held as a ticket, a name and a language.
 */
package com.cymevia.player

data class OnlineSubtitleChoice(val ticket: String, val name: String, val language: String)
