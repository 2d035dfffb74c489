/*
 * Draws a right-aligned overlay panel that lists a channel's source options. The panel is sized
 * from the available space, and its contents are scaled down so they fit. The composable first
 * works out a panel size and a content scale. It then supplies a scaled density to everything
 * inside, dividing the panel's own size by the same scale so its size on screen stays the same.
 * Header lines sit on top, a scrolling list of options fills the middle, and a source line and
 * close button sit at the bottom.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ChannelSourcesPanelContent(
    rightInset: Dp,
    ratio: Float,
    selectedDensity: Density,
    physicalDensity: Float,
    gold: Color,
    title: String,
    channel: String,
    resolution: String,
    source: String,
    onClose: () -> Unit,
    options: List<SourcePanelOption>,
) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(start = 36.dp, top = 18.dp, end = rightInset, bottom = 18.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // When the space is wider than tall, the panel takes 29% of the width, otherwise 90%,
        // never more than 300dp. For example, 800dp by 400dp gives 232dp.
        val panelWidth = (if (maxWidth > maxHeight) maxWidth * 0.29f else maxWidth * 0.90f).coerceAtMost(300.dp)
        // With fontScale 1 and maxHeight 200dp, this gives 156dp, so 156/230 ≈ 0.68, and a ratio
        // of 1 is lowered to 0.68 below.
        val panelHeight = maxHeight * 0.78f
        // Shrinks the content so it fits the panel height, never below 0.4
        val contentScale = ratio.coerceAtMost((panelHeight.value / (230f * selectedDensity.fontScale)).coerceAtLeast(0.4f))
        // Each dp inside this block covers physicalDensity × contentScale pixels, so text and
        // spacing shrink while the font scale is kept. A minimum touch size of zero stops buttons
        // from being enlarged past the scaled layout.
        CompositionLocalProvider(
            LocalDensity provides Density(physicalDensity * contentScale, selectedDensity.fontScale),
            LocalMinimumInteractiveComponentSize provides 0.dp,
        ) {
            // Dividing by contentScale undoes the smaller dp. For example, 232/0.68 ≈ 341 scaled
            // dp still spans 232 outer dp.
            Column(
                modifier = Modifier
                    .width(panelWidth / contentScale).height(panelHeight / contentScale)
                    .testTag("sources_panel")
                    .border(1.dp, gold, RoundedCornerShape(12.dp))
                    .background(PlayerPanelBackground, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, color = Color.White, fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(channel, color = gold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Playing: $resolution", color = Color(0xFFAAAAAA), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // weight(1f) gives the options whatever height is left over and lets them scroll,
                // so the header and footer stay visible however many options there are.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Test tags follow list position, so reordering the options changes which tag
                    // each option gets.
                    options.forEachIndexed { index, option ->
                        SourcePanelButton(option.label, option.current, Modifier.fillMaxWidth().testTag("source_option_$index"), option.action)
                    }
                }
                Text("Source: $source", color = Color(0xFFAAAAAA), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                SourcePanelButton("Close", false, Modifier.fillMaxWidth().testTag("sources_close"), onClose)
            }
        }
    }
}
