package com.cymevia.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * The Live TV preview: the shared player shown in a PlayerView without controls. The selected
 * channel is played in the stream format chosen in settings; a channel that already plays is not
 * restarted, so the full-screen player can take over the same stream.
 */
@Composable
internal fun Preview(channel: Channel?, modifier: Modifier, player: ExoPlayer) {
    val context = LocalContext.current
    LaunchedEffect(channel?.url, channel?.sourceId) {
        if (channel == null) return@LaunchedEffect
        val preference = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)
            .getString("live_stream_format", "Auto") ?: "Auto"
        val url = liveStreamUrl(channel.url, preference)
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() != url) {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
        }
        player.playWhenReady = true
    }
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (channel == null) {
            Icon(Icons.Default.Tv, null, Modifier.size(48.dp), Gold.copy(alpha = 0.5f))
        } else {
            AndroidView(
                factory = { viewContext -> PlayerView(viewContext).apply { useController = false } },
                modifier = Modifier.matchParentSize(),
                // The player moves between the preview and the full-screen view through
                // LiveVideoTargets, so it is never bound to two views at once.
                update = { view -> LiveVideoTargets.attach(player, view) },
                onRelease = { view -> LiveVideoTargets.detach(player, view) },
            )
        }
    }
}
