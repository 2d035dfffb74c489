/*
 * Draws a focusable home tile whose look follows D-pad focus and whose contents are sized from the
 * space it gets. GoldenTile keeps focus in remembered state to switch the fill and border, then
 * passes its BoxWithConstraints scope to a GoldenTileBoxContent built from its arguments. That
 * content asks homeTileLayout for icon, gap and text sizes from the box's maximum size, the action
 * flag, the user scale and the system font scale, and stacks icon, title and optional subtitle in
 * a centered column.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A focusable home tile: a dark panel that turns gold-tinted with a full gold border while it holds
 * D-pad focus. A tile with no subtitle is drawn as an action tile.
 */
@Composable
fun GoldenTile(name: String, subtitle: String, icon: ImageVector, userScale: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Starts false; the focus callback below sets it, and both the fill and the border read it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Focus counts hasFocus as well as isFocused, so the tile stays lit while a child inside it
    // holds focus; clip comes first so later drawing stays inside the rounded corners.
    BoxWithConstraints(
        modifier
            .clip(shape)
            .onFocusChanged { focused = it.hasFocus || it.isFocused }
            .background(if (focused) Gold.copy(alpha = 0.16f) else Panel, shape)
            .border(if (focused) 2.dp else 1.dp, Gold.copy(alpha = if (focused) 1f else 0.35f), shape)
            .clickable(role = Role.Button, onClick = onClick)
    ) {
        // An empty subtitle marks an action tile; passing this gives the content the constraints
        // it sizes itself from.
        GoldenTileBoxContent(subtitle.isEmpty(), userScale, icon, name, subtitle)(this)
    }
}

private class GoldenTileBoxContent(private val action: Boolean, private val userScale: Float, private val icon: ImageVector, private val name: String, private val subtitle: String) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // maxWidth.value is the width in dp as a plain Float, so a 180 dp wide tile passes 180f.
        val layout = homeTileLayout(scope.maxWidth.value, scope.maxHeight.value, action, userScale, LocalDensity.current.fontScale)
        Column(modifier = Modifier.fillMaxSize().padding(4.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(layout.iconSize.dp), tint = Gold)
            Spacer(modifier = Modifier.height(layout.gap.dp))
            // The title is cut to one line with an ellipsis; its line height is 1.12 times the
            // font size, so a 20 sp title gets 22.4 sp lines.
            Text(
                text = name.tr(),
                color = Color.White,
                fontSize = layout.titleSize.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = (layout.titleSize * 1.12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The layout result, not the action flag, decides whether the subtitle and its gap
            // appear.
            if (layout.showSubtitle) {
                Spacer(modifier = Modifier.height(layout.gap.dp))
                Text(
                    text = subtitle.tr(),
                    color = Muted,
                    fontSize = layout.subtitleSize.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (layout.subtitleSize * 1.12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
