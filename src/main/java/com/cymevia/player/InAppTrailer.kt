/*
 * Plays a channel's trailer either in a separate window when the URL yields a YouTube video ID, or
 * in the app's own video player otherwise. When an ID is found, a TrailerVideoWindow is shown,
 * paused and resumed with the host lifecycle, and closed when the composable leaves composition.
 * Otherwise a full-screen black column with a back button, scrolling title and VideoPlayer is
 * drawn. A separate filter lets only https sub-frame loads from YouTube or Google hosts through.
 */
package com.cymevia.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Returns true when a navigation inside the trailer page should be blocked.
 *  Only https sub-frame loads from YouTube or Google hosts are let through;
 *  every main-frame navigation is blocked. */
fun blockTrailerNavigation(uri: Uri, mainFrame: Boolean): Boolean {
    if (uri.scheme == "https" && !mainFrame) {
        // A missing host becomes an empty string, which matches no allowed host, so the load is
        // blocked.
        val host = uri.host.orEmpty().lowercase()
        val onYouTube = host == "youtube.com" || host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") ||
            host == "google.com" || host.endsWith(".google.com")
        if (onYouTube) return false
    }
    return true
}

/**
 * Any exception while parsing is caught, and the function returns null instead.
 */
internal fun youtubeTrailerId(url: String): String? = runCatching {
    // An accepted ID is exactly 11 characters of letters, digits, underscore or hyphen.
    val videoId = Regex("[A-Za-z0-9_-]{11}")
    val raw = url.trim()
    // A bare ID such as "abcDEF12345" is returned as-is without URI parsing.
    if (videoId.matches(raw)) return@runCatching raw
    val uri = Uri.parse(raw)
    val id = when (uri.host.orEmpty().lowercase()) {
        "youtu.be", "www.youtu.be" -> uri.pathSegments.firstOrNull()
        "youtube.com", "www.youtube.com", "m.youtube.com",
        "youtube-nocookie.com", "www.youtube-nocookie.com",
        -> uri.getQueryParameter("v") ?: uri.pathSegments.takeIf {
            it.firstOrNull() in listOf("embed", "shorts", "live", "v")
        }?.getOrNull(1)
        else -> null
    }
    // The candidate is checked against the ID pattern again, so segments of the wrong length or
    // characters give null.
    id?.takeIf(videoId::matches)
}.getOrNull()

@Composable
fun InAppTrailer(url: String, item: Channel, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    // Keyed on url, so the ID is only recomputed when the URL changes.
    val id = remember(url) { youtubeTrailerId(url) }
    if (id != null) {
        val ownerContext = LocalContext.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Lets the window's close callback reach the latest onClose without rebuilding the window.
        val currentWatchParty = rememberUpdatedState(onClose)
        // A change to any key closes the old window and shows a new one.
        DisposableEffect(id, item.name, ownerContext, lifecycle) {
            val window = TrailerVideoWindow(ownerContext, id, item.name) {
                currentWatchParty.value()
            }
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> window.pause()
                    Lifecycle.Event.ON_RESUME -> window.resume()
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            window.show()
            // Removes the observer before closing, so no pause or resume reaches a closed window.
            onDispose {
                lifecycle.removeObserver(observer)
                window.close()
            }
        }
        // Stops here so the in-app player layout is not composed alongside the window.
        return
    }
    PhysicalPlayerDensity {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DetailButton("‹ Back", Modifier.width(96.dp).height(48.dp), onClick = onClose)
                Text(
                    item.name + " · Trailer",
                    Modifier.weight(1f).padding(horizontal = 10.dp).scrollingName(),
                    color = Color.White,
                    maxLines = 1,
                )
            }

            // The player gets a copy of the item with the trailer suffix on its name; the original
            // item is left unchanged.
            VideoPlayer(
                streamUrl = url,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                item = item.copy(name = item.name + " · Trailer"),
                category = "Trailer",
                isTrailer = true,
                onClose = onClose,
            )
        }
    }
}
