package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Keeps the live lifecycle listener attached while composed and removes it on dispose.
 */
@Composable
internal fun RemoveLifecycleObserver(liveActivityLifecycle: LifecycleOwner, listener: LifecycleEventObserver) {
    // Keyed only on the owner, so a new owner detaches the listener from the old one and
    // reattaches it.
    DisposableEffect(liveActivityLifecycle) {
        liveActivityLifecycle.lifecycle.addObserver(listener)
        onDispose { liveActivityLifecycle.lifecycle.removeObserver(listener) }
    }
}
