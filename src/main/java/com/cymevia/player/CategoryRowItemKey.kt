/*
 * Maps a lazy row index to the key of that category name.
 */
package com.cymevia.player

class CategoryRowItemKey(
    private val key: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
