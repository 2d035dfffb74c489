package com.cymevia.player

/** Order rows by their source's position in the binding; rows of unknown sources sort last. */
private class RowSourceOrder(private val binding: LiveBrowseBinding) : Comparator<LiveDeckRow> {
    override fun compare(a: LiveDeckRow, b: LiveDeckRow): Int = compareValues(rank(a), rank(b))
    private fun rank(row: LiveDeckRow): Int {
        val index = binding.sources.indexOfFirst { it.id == row.sourceId }
        // Unknown sources rank after every real index, and rows of one source compare equal.
        return if (index < 0) Int.MAX_VALUE else index
    }
}
