/*
 * Maps a grid index to the key of items[index].
 */
package com.cymevia.player

private class GridItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
