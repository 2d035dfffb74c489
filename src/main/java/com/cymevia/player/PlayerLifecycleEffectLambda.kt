package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Fixes its arguments at construction. The State is kept as the holder itself rather than a value
 * read from it, while millis stays as captured.
 */
class PlayerLifecycleEffectLambda(
    val lifecycleOwner: LifecycleOwner,
    val player: ExoPlayer,
    val context: Context,
    val millis: Long,
    val state: State<(Long, Long) -> Unit>
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The effect scope is supplied on each run and goes last, after the stored fields.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        playerLifecycleEffect(
            this.lifecycleOwner,
            this.player,
            this.context,
            this.millis,
            this.state,
            effectScope
        )
}

/**
 * Stopping the screen pauses playback and saves the position of on-demand media through the
 * current save callback in [state]. When the screen starts again after the content access has
 * ended, the player is stopped so it cannot be resumed.
 */
internal fun playerLifecycleEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    context: Context,
    launchMillis: Long,
    state: State<(Long, Long) -> Unit>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                if (!player.isCurrentMediaItemLive && player.duration > 0) state.value(player.currentPosition, player.duration)
                player.pause()
            }
            Lifecycle.Event.ON_START -> if (!hasContentAccess(context, launchMillis)) player.stop()
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return PlayerLifecycleDisposer(owner, observer)
}
