/*
 * Two focus-aware compact controls for the player: a button-like action and a radio-style choice
 * row. Each keeps its own remembered focus flag, set by onFocusChanged, and recomputes its
 * background, border and font weight from it on every recomposition. Neither changes its own
 * selected or enabled look after a click; both only call onClick, so the caller must pass new
 * values for the change to show.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small button that may show an icon. The caller sets selected, and it gets the same tint as
 * focus; enabled controls clicking, focus and text alpha.
 */
@Composable
fun CompactAction(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit
) {
    // hasFocus also counts focus held by a child, so the highlight holds while focus is anywhere
    // inside the row.
    var focused by remember { mutableStateOf(false) }
    val accent = Color(0xFFFFC34D)
    val shape = RoundedCornerShape(6.dp)
    // Focused and selected share one tint, so the two look alike in the background; focus still
    // differs in its thicker, fully opaque border.
    val background = when {
        focused -> accent.copy(alpha = 0.16f)
        selected -> accent.copy(alpha = 0.16f)
        else -> Color(0xEA141414)
    }

    // focusProperties with canFocus = enabled keeps a disabled action out of focus traversal, and
    // clickable(enabled) blocks its clicks. Padding comes last, so it sits inside the background,
    // border and click area.
    Row(
        modifier = modifier
            .heightIn(min = 28.dp)
            .onFocusChanged { focused = it.hasFocus || it.isFocused }
            .background(background, shape)
            .border(
                if (focused) 1.5.dp else 0.7.dp,
                accent.copy(alpha = if (focused) 1f else 0.35f),
                shape
            )
            .focusProperties { canFocus = enabled }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = if (icon == null) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With an icon the content is start-aligned; without one the label is centred.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = accent
            )
            Spacer(Modifier.width(6.dp))
        }
        // The label goes through tr before display. Disabled text drops to half alpha, and long
        // labels are cut to one line with an ellipsis.
        Text(
            tr(label),
            color = Color.White.copy(alpha = if (enabled) 1f else 0.5f),
            fontSize = 11.sp,
            fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A full-width choice row of the compact dialogs: a radio mark, then the text. Only the selected row
 * shows the filled mark; clicking reports the choice and leaves the selection to the caller.
 */
@Composable
fun CompactSelectionRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val accent = Color(0xFFFFC34D)
    val shape = RoundedCornerShape(7.dp)
    // Focus alone changes the background and border here. Selection shows only in the radio icon
    // and the bold text, unlike CompactAction, where it also tints the background. This row has no
    // enabled flag, so it is always clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .onFocusChanged { focused = it.hasFocus || it.isFocused }
            .background(if (focused) accent.copy(alpha = 0.22f) else Color.Transparent, shape)
            .border(if (focused) 1.5.dp else 0.dp, if (focused) accent else Color.Transparent, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (selected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) accent else Color.White.copy(alpha = 0.7f)
        )
        Spacer(Modifier.width(10.dp))
        // Unlike CompactAction, the text is shown as given, without passing through tr.
        Text(
            text,
            color = Color.White,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
