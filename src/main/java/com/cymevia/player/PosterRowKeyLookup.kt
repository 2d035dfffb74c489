/*
 * Maps a lazy list index to the key computed for its channel.
 */
package com.cymevia.player

private class PosterRowKeyLookup(
    private val key: (Channel) -> String,
    private val items: List<Channel>
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
