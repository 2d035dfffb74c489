/*
 * Maps a lazy list index to its channel's content type, which is always null.
 */
package com.cymevia.player

private class PosterRowContentTypeLookup(
    private val contentType: (Channel) -> Nothing?,
    private val items: List<Channel>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = contentType(items[index])
}
