/*
 * Three Compose pieces for a player overlay: a source picker dialog pinned to the top right, the
 * focus-aware button it uses for each row, and a channel card dialog shown near the bottom centre.
 * Both dialogs swap LocalDensity for one built from the display's physical density while keeping
 * the current font scale, so their dp sizes follow the device rather than any inherited density.
 * In the picker, each SourcePanelOption becomes one SourcePanelButton, and a click runs that
 * option's action and then closes the dialog. The only thing the three share is the
 * PlayerPanelGold colour.
 */
package com.cymevia.player

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

@Composable
fun ChannelSourcesPanel(
    title: String,
    channel: String,
    resolution: String,
    source: String,
    options: List<SourcePanelOption>,
    onClose: () -> Unit,
) {
    val config = LocalConfiguration.current
    // The right inset is 84dp in landscape and 36dp in portrait; it shifts the panel away from the
    // right edge without changing its content width.
    val ceiling = if (config.screenWidthDp > config.screenHeightDp) 84.dp else 36.dp
    val screenScale = LocalDensity.current
    val physicalDensity = LocalContext.current.resources.displayMetrics.density
    val oneCssPixelInDp = screenScale.density / physicalDensity
    val gold = PlayerPanelGold

    // Lay out with the device's physical density while keeping the user's font scale.
    CompositionLocalProvider(LocalDensity provides Density(physicalDensity, screenScale.fontScale)) {
        // Turning off the platform default width lets the Box fill the whole window, which is what
        // lets align(TopEnd) reach the screen corner.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Width includes padding, so the content area is (ceiling + 420) - 24 - ceiling =
                // 396dp in either orientation. In landscape that is 504dp total minus 24dp and
                // 84dp.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .width(ceiling + 420.dp)
                        .padding(start = 24.dp, end = ceiling, top = 24.dp, bottom = 24.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight gives the text column whatever width the fixed 54dp Esc
                        // button leaves, so long titles ellipsize instead of pushing the button
                        // off the panel.
                        Column(Modifier.weight(1f)) {
                            Text(
                                title,
                                color = Color.White,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "$channel | $resolution | $source",
                                color = Color.White.copy(alpha = 0.72f),
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Esc is never marked current, and it calls the same onClose as the
                        // dialog's dismiss request.
                        SourcePanelButton("Esc", false, Modifier.width(54.dp), onClose)
                    }
                    // Long option lists scroll inside the panel. With an empty list, only the
                    // header row is drawn.
                    Column(
                        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        options.forEach { opt ->
                            SourcePanelButton(opt.label, opt.current, Modifier.fillMaxWidth()) {
                                // The action runs first and the dialog closes second, so every
                                // selection both applies the option and closes the panel.
                                opt.action(); onClose()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun SourcePanelButton(
    label: String,
    current: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    val gold = PlayerPanelGold
    // Focus is held per button instance and drives both the fill colour and the border. It resets
    // when the button leaves composition.
    var focused by remember { mutableStateOf(false) }
    // Giving Surface an onClick makes it clickable and focusable, which is what lets
    // onFocusChanged below fire, for example under D-pad navigation.
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (focused) Color(0xB329251C) else Color(0x70191919),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier = modifier.height(40.dp)
            .onFocusChanged { focused = it.hasFocus }
            .border(if (focused) 2.dp else 1.dp, if (focused) gold else Color(0xFF3B3B3B), shape),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                label, color = Color.White, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            // Only the option flagged current shows the gold check mark. Its leading spaces keep a
            // gap after the ellipsized label.
            if (current) Text("  ✓", color = gold, fontSize = 18.sp)
        }
    }
}

@Composable
fun ChannelQualityCard(
    channel: String,
    logo: String,
    resolution: String,
    onClose: () -> Unit,
) {
    val screenScale = LocalDensity.current
    val physicalDensity = LocalContext.current.resources.displayMetrics.density
    val gold = PlayerPanelGold
    // The same physical-density override as the picker, so the card's dp sizes match it on the
    // same device.
    CompositionLocalProvider(LocalDensity provides Density(physicalDensity, screenScale.fontScale)) {
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0x991A1B20),
                    border = androidx.compose.foundation.BorderStroke(1.dp, gold.copy(alpha = 0.6f)),
                    shadowElevation = 24.dp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 44.dp),
                ) {
                    // The card grows with its text from 300dp up to 560dp, and past that the
                    // channel name ellipsizes at two lines.
                    Row(
                        Modifier.widthIn(min = 300.dp, max = 560.dp)
                            .padding(horizontal = 28.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When the logo string is blank, no image is requested and the text column
                        // starts right at the 28dp inner padding.
                        if (logo.isNotBlank()) {
                            AsyncImage(
                                model = logo, contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.width(66.dp).height(44.dp).padding(end = 16.dp),
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text(channel, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(5.dp))
                            // A 999dp corner radius exceeds half the badge's height, so the
                            // resolution tag renders as a pill whatever its text length.
                            Surface(shape = RoundedCornerShape(999.dp), color = gold.copy(alpha = 0.17f),
                                border = androidx.compose.foundation.BorderStroke(1.dp, gold.copy(alpha = 0.68f))) {
                                Text(resolution, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.8.sp, modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
