package com.cymevia.player

/** One loaded source offered by the search-source picker: its id and the name shown. */
data class SearchSource(val id: String, val name: String)
