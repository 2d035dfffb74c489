/*
 * Records this row's key as the remembered focus key, then reports interaction through onInteract.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

internal class StableLiveDeckRowFocus(
    private val row: LiveDeckRow,
    private val onInteract: () -> Unit,
    private val rememberedFocusKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rememberedFocusKey.value = row.key
        onInteract()
    }
}
