package com.cymevia.player

import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Alpha 0xBF is 191/255, about 75% opaque.
 */
val PlayerPanelBackground = Color(0xBF101010)
val PlayerPanelGold = Color(0xFFE9BF62)

// Uses the display's physical density while keeping the current font scale,
// and drops the minimum interactive size so compact controls keep their size.
@Composable
fun PhysicalPlayerDensity(content: @Composable () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    // Taken from resources rather than LocalDensity, so any density override provided further up
    // is bypassed.
    val density = LocalContext.current.resources.displayMetrics.density
    CompositionLocalProvider(
        LocalDensity provides Density(density, fontScale),
        LocalMinimumInteractiveComponentSize provides 0.dp,
        content = content,
    )
}

@Composable
fun PlaybackInformationDialog(
    title: String,
    name: String,
    poster: String,
    group: String,
    duration: String,
    resolution: String,
    audio: String,
    subtitleCount: Int,
    onClose: () -> Unit,
) {
    // The dialog's content inherits these composition locals, so the panel uses physical density
    // even though it opens in its own window.
    PhysicalPlayerDensity {
        // Platform default width is turned off so the panel sizes itself.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            PlaybackInformationContent(
                title = title,
                onClose = onClose,
                duration = duration,
                resolution = resolution,
                audio = audio,
                subtitleCount = subtitleCount,
                poster = poster,
                name = name,
                group = group,
            )
        }
    }
}
