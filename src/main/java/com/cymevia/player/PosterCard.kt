/*
 * Draws one focusable poster as a column: an artwork box with overlays, the name, and an optional
 * caption line. One focused flag, set from the column's focus changes, drives the border, the
 * name's colour, weight and overflow, and the scrollingName effect. The box height comes from one
 * of three sizing modes. The box's bottom edge carries either the continue ring or a thin progress
 * bar, never both.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * One poster: artwork with the watched badge and progress, the name below. With [fullHeight] the
 * card fills the height it is given and the artwork takes [imageHeight] (or the space the name
 * leaves); otherwise the artwork keeps a 2:3 poster shape. OK opens; a long OK calls [onManage].
 * [showMeta] adds the episode or part caption and the source name; [showContinueRing] shows the
 * progress as a ring with a play mark, as a Continue Watching card.
 */
@Composable
internal fun PosterCard(
    channel: Channel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fullHeight: Boolean = false,
    imageHeight: Dp = Dp.Unspecified,
    watchedFraction: Float = 0f,
    onManage: (() -> Unit)? = null,
    showMeta: Boolean = false,
    showContinueRing: Boolean = false,
    savedPosition: Long = 0L,
) {
    // Set from hasFocus rather than isFocused, because the focusable node comes from clickable
    // further down the modifier chain.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // The watched status for the badge comes from the LocalWatchIndex in scope and does not depend
    // on watchedFraction.
    val status = LocalWatchIndex.current.status(channel)
    // With onManage null, a long OK still reaches tvLongOk but does nothing.
    Column(
        modifier
            .onFocusChanged { focused = it.hasFocus }
            .tvLongOk(onLongOk = { onManage?.invoke() })
            .clickable(onClick = onClick)
            .testTag("poster_card"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            Modifier.fillMaxWidth()
                .then(
                    when {
                        // A given imageHeight takes priority, even when fullHeight is set.
                        fullHeight && imageHeight.isSpecified -> Modifier.height(imageHeight)
                        // Without a height, the artwork takes the height that the name and caption
                        // leave in the card.
                        fullHeight -> Modifier.weight(1f)
                        else -> Modifier.aspectRatio(2f / 3f)
                    }
                )
                .clip(shape)
                .background(Color(0xFF1B1A1D))
                .border(if (focused) 2.dp else 1.dp, if (focused) Gold else Color.White.copy(alpha = 0.18f), shape),
            contentAlignment = Alignment.Center
        ) {
            // A blank logo gets a placeholder: a movie icon over the name, cut to three lines.
            if (channel.logo.isNotBlank()) {
                AsyncImage(channel.logo, channel.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Default.Movie, null, Modifier.size(30.dp), tint = Gold)
                    Text(channel.name, Modifier.padding(horizontal = 6.dp), color = Color.White, fontSize = 11.sp,
                        textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            // Drawn after the artwork, so it sits on top of it in the box.
            WatchedBadge(status, Modifier.align(Alignment.TopStart).padding(4.dp))
            val progress = watchedFraction
            // The ring shows as soon as either value is positive, so a saved position with
            // progress 0 draws an empty ring with the play mark. With both values zero nothing is
            // drawn, and a ring card never also gets the bar.
            if (showContinueRing && (progress > 0f || savedPosition > 0L)) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(5.dp).size(30.dp)
                        .background(Color.Black.copy(alpha = 0.7f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The progress is passed as a lambda, so the indicator reads the fraction when
                    // it draws.
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(28.dp).testTag("continue_ring"),
                        color = Gold,
                        strokeWidth = 3.dp,
                        trackColor = Color.White.copy(alpha = 0.25f)
                    )
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(16.dp), tint = Color.White)
                }
            } else if (progress > 0f) {
                // Only cards without showContinueRing reach this with progress above 0; the bar
                // spans the artwork's bottom edge at 3dp high.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp).testTag("poster_progress"),
                    color = Gold,
                    trackColor = Color.Black.copy(alpha = 0.55f)
                )
            }
        }
        // A focused name is clipped and scrolled instead of cut with an ellipsis, and it turns
        // gold and bold.
        Text(
            channel.name,
            Modifier.fillMaxWidth().then(if (focused) Modifier.scrollingName() else Modifier),
            color = if (focused) Gold else Color.White,
            fontSize = 12.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis
        )
        if (showMeta) {
            // Blank parts are dropped before joining. An entry with no caption shows only the
            // source name, and one with both shows them joined by a middle dot.
            val caption = listOf(historyCardCaption(channel, savedPosition), channel.sourceName)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // When both parts are blank, the caption line is left out and takes no space.
            if (caption.isNotBlank()) {
                Text(caption, color = Color.LightGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
