/*
 * Maps a list index to the key of the item there.
 */
package com.cymevia.player

class ChannelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
