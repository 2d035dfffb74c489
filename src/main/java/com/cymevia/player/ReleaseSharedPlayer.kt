package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.media3.exoplayer.ExoPlayer

/** Releases the shared ExoPlayer when the effect leaves composition. */
@Composable
internal fun ReleaseSharedPlayer(sharedLivePlayer: ExoPlayer) {
    // Keyed on Unit, so the player is released once, when leaving composition.
    DisposableEffect(Unit) {
        onDispose {
            sharedLivePlayer.release()
        }
    }
}
