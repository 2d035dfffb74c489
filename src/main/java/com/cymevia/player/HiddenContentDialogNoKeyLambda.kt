/*
 * Item key function that returns null for every item it is given.
 */
package com.cymevia.player

private object HiddenContentDialogNoKeyLambda : (LibraryItem) -> String? {
    override fun invoke(item: LibraryItem): String? = null
}
