/*
 * Binds the page and origin states so openGlobalSearch runs as a no-argument callback.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

internal class GlobalSearchOpener1(
    private val page: MutableState<String>,
    private val globalSearchOrigin: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        openGlobalSearch(page, globalSearchOrigin)
    }
}
