/*
 * Binds the manageTarget state so openManagement runs as a one-argument callback for a chosen
 * target.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

internal class ManageTargetOpener1(
    private val manageTarget: MutableState<ManageTarget?>,
) : Function1<ManageTarget, Unit> {
    override fun invoke(target: ManageTarget) {
        openManagement(manageTarget, target)
    }
}
