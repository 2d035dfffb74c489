/*
 * Click action that asks store to restore the item identified by key.
 */
package com.cymevia.player

internal class HiddenContentDialogRestoreAction(
    private val store: ContentControlStore,
    private val key: String
) : () -> Unit {
    override fun invoke() = store.restore(key)
}
