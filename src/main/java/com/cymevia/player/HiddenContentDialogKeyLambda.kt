/*
 * Maps a list index to that item's key by applying key to items[index].
 */
package com.cymevia.player

internal class HiddenContentDialogKeyLambda(
    private val key: (LibraryItem) -> String,
    private val items: List<LibraryItem>
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
