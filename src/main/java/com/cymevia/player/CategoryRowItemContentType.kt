/*
 * Maps a lazy row index to the content type of that category name.
 */
package com.cymevia.player

class CategoryRowItemContentType(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
