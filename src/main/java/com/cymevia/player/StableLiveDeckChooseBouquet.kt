/*
 * Callback that, when invoked, reports the navigation state after choosing this row's bouquet key.
 */
package com.cymevia.player

internal class StableLiveDeckChooseBouquet(
    private val onNavigation: (LiveNavigation) -> Unit,
    private val navigation: LiveNavigation,
    private val row: LiveDeckRow,
) : () -> Unit {
    override fun invoke() {
        onNavigation(navigation.chooseBouquet(row.key))
    }
}
