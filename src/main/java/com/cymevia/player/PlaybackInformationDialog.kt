/*
 * Shows a modal panel describing what is playing. PlaybackInformationDialog wraps a Dialog in
 * PhysicalPlayerDensity so that dp and sp inside resolve against the device's own density, then
 * passes every value on to PlaybackInformationContent. The content lays out an optional poster
 * beside a column of labelled text rows and a Close button. Dismissing the dialog and pressing
 * Close both call the same onClose. The two colours are shared panel styling.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/**
 * The alpha byte 0xBF makes the panel about 75% opaque, so the video stays faintly visible behind
 * it.
 */
val PlayerPanelBackground = Color(0xBF101010)
val PlayerPanelGold = Color(0xFFE9BF62)

// Uses the display's physical density while keeping the current font scale,
// and drops the minimum interactive size so compact controls keep their size.
@Composable
fun PhysicalPlayerDensity(content: @Composable () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    // The density comes from the display metrics rather than from LocalDensity, so any density
    // override set by an ancestor is replaced here. The fontScale read on the line above keeps the
    // user's text size setting.
    val density = LocalContext.current.resources.displayMetrics.density
    // With a 0.dp minimum, Material components are not padded out to the usual touch-target size.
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
    // The override wraps the Dialog, so the dialog's content is composed with the replaced
    // density.
    PhysicalPlayerDensity {
        // usePlatformDefaultWidth = false leaves the width to the panel's own widthIn limit
        // instead of the platform dialog width.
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

/**
 * Panel of the playback information dialog: the poster, the heading, the item's name and group,
 * then the duration, resolution, audio and subtitle count of what is playing. A blank value shows
 * as a dash; Close takes the focus.
 */
@Composable
fun PlaybackInformationContent(
    title: String,
    onClose: () -> Unit,
    duration: String,
    resolution: String,
    audio: String,
    subtitleCount: Int,
    poster: String,
    name: String,
    group: String,
) {
    val closeFocus = remember { FocusRequester() }
    // Modifier order matters here. The outer 24dp padding sits outside the background and border,
    // and the 16dp padding sits inside them. Because widthIn(max = 560) includes that outer
    // margin, the visible panel is at most 560 − 2×24 = 512dp wide.
    Row(
        Modifier
            .widthIn(max = 560.dp)
            .padding(24.dp)
            .background(PlayerPanelBackground, RoundedCornerShape(12.dp))
            .border(1.dp, PlayerPanelGold, RoundedCornerShape(12.dp))
            .padding(16.dp)
            .testTag("playback_info"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // When the poster is blank, no image slot is composed and the text column takes the whole
        // row.
        if (poster.isNotBlank()) {
            AsyncImage(poster, null, Modifier.width(110.dp).height(160.dp), contentScale = ContentScale.Fit)
        }
        // weight(1f) gives the column whatever width is left after the 110dp poster and the 16dp
        // spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = PlayerPanelGold, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(name, color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (group.isNotBlank()) {
                Text(group, color = Color(0xFFB7B7B7), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(4.dp))
            // A subtitleCount of 0 shows as "0" rather than a dash, because "0" is not blank.
            listOf(
                "Duration" to duration,
                "Resolution" to resolution,
                "Audio" to audio,
                "Subtitles" to subtitleCount.toString(),
            ).forEach { (label, value) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.width(96.dp), color = Color(0xFFB7B7B7), fontSize = 13.sp)
                    Text(value.ifBlank { "—" }, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(4.dp))
            SourcePanelButton("Close", false, Modifier.width(110.dp).focusRequester(closeFocus).testTag("info_close"), onClose)
        }
    }
    // Keying on Unit runs this effect once each time the content enters composition;
    // recompositions do not restart it.
    LaunchedEffect(Unit) {
        // The dialog window attaches a frame later, so focus is requested after it.
        withFrameNanos {}
        // runCatching discards any exception from requestFocus, so if focus cannot be moved yet,
        // the dialog still opens and simply leaves Close unfocused.
        runCatching { closeFocus.requestFocus() }
    }
}
