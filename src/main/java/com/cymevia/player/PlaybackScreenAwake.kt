/*
 * Composables decide whether playback or content loading should hold the view awake, and pass that
 * flag to PlaybackAwakeOwners under a fresh owner token for each effect. Each effect re-checks on
 * player events or lifecycle changes. On dispose it removes its callbacks, then releases the
 * token.
 */
package com.cymevia.player

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player

@Composable
fun PlaybackScreenAwake(player: Player) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Changing the view, player or lifecycle restarts the effect, which releases the old token and
    // registers a new one.
    DisposableEffect(view, player, lifecycle) {
        // A new identity object per effect run lets several callers register with the same view
        // independently.
        val owner = Any()

        fun update() {
            // True only when resumed, play is requested, there is no error and the state is ready
            // or buffering; idle or ended playback yields false.
            PlaybackAwakeOwners.update(
                view,
                owner,
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    player.playWhenReady &&
                    player.playerError == null &&
                    listOf(Player.STATE_READY, Player.STATE_BUFFERING).contains(player.playbackState),
            )
        }

        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = update()
        }
        val observer = LifecycleEventObserver { _, _ -> update() }
        player.addListener(listener)
        lifecycle.addObserver(observer)
        // Evaluates right away so the flag does not wait for the first player event.
        update()

        onDispose {
            player.removeListener(listener)
            lifecycle.removeObserver(observer)
            PlaybackAwakeOwners.release(view, owner)
        }
    }
}

/**
 * Keeps the screen on while [active] and the lifecycle is resumed; each effect
 * registers with its own owner token and releases it on dispose.
 */
@Composable
fun ContentLoadingScreenAwake(active: Boolean) {
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    DisposableEffect(view, lifecycle, active) {
        val owner = Any()

        fun update() {
            PlaybackAwakeOwners.update(
                view,
                owner,
                contentLoadingKeepsAwake(active, lifecycle.currentState),
            )
        }

        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        update()

        onDispose {
            lifecycle.removeObserver(observer)
            PlaybackAwakeOwners.release(view, owner)
        }
    }
}

/**
 * Example: active true with state STARTED gives false; only RESUMED or above passes.
 */
fun contentLoadingKeepsAwake(
    active: Boolean,
    state: Lifecycle.State,
): Boolean = active && state.isAtLeast(Lifecycle.State.RESUMED)
