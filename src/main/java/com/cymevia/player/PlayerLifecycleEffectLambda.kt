package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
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
    val state: State<*>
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
