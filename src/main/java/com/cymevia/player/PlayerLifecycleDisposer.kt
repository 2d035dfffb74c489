/*
 * Removes the lifecycle observer when the composition is disposed, so it is not left registered on
 * playerLifecycle.
 */
package com.cymevia.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PlayerLifecycleDisposer(
    private val playerLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        playerLifecycle.lifecycle.removeObserver(observer)
    }
}
