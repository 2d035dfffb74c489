/*
 * Makes a lazy-list key by passing an index and its row to the supplied key function.
 */
package com.cymevia.player

internal class StableVodDeckItemKey(
    private val key: (Int, VodSavedRow) -> Any,
    private val items: List<VodSavedRow>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
