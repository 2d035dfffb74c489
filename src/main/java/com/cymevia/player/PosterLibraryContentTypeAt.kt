package com.cymevia.player

// Maps a grid index to the content type of the channel at that position.
internal class PosterLibraryContentTypeAt(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * This follows the same index rule as the key lookup: index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
