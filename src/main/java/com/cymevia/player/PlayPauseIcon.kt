/*
 * Shows a gold Pause icon while playingNow is true and PlayArrow otherwise, recomposing whenever
 * that state flips. As a composable function object, it can be passed wherever a content lambda is
 * expected.
 */
package com.cymevia.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayPauseIcon(
    private val playingNow: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (playingNow.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play or pause",
            tint = Gold
        )
    }
}
