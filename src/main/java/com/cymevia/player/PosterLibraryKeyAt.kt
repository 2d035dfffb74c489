package com.cymevia.player

// Maps a grid index to the key of the channel at that position.
internal class PosterLibraryKeyAt(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items; otherwise the lookup throws, so the grid's item count
     * must match items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
