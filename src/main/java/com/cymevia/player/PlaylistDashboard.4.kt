package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val dashGold = Color(0xFFFFC64D)
private val dashSoft = Color(0xFF2E2A26)

/**
 * Compact row for one saved source. The border and fill follow focus or selection, while the check
 * box follows active or selection.
 */
@Composable
private fun PlaylistMiniCard(
    source: SavedSource,
    selected: Boolean,
    active: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onFocus: () -> Unit,
    onDown: () -> Unit,
    focusRequester: FocusRequester,
) {
    var focused by remember { mutableStateOf(false) }
    // Being active alone does not highlight the row. It only fills the check box and adds the
    // "Active" label.
    val highlighted = focused || selected
    // Padding comes last so it sits inside the drawn border and fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties { down = focusRequester }
            .onPreviewKeyEvent {
                // Returning true consumes the Down press, so the move is left to onDown and the
                // default down traversal does not run for it. The KeyUp is not consumed.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                    onDown()
                    true
                } else false
            }
            .onFocusChanged {
                // Tracked locally only to drive the highlight. onFocus runs on gaining focus,
                // never on losing it.
                focused = it.isFocused
                if (it.isFocused) onFocus()
            }
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .border(
                width = if (highlighted) 2.dp else 1.dp,
                color = if (highlighted) dashGold else Color(0xFF6C582D),
                shape = RoundedCornerShape(10.dp),
            )
            .background(if (highlighted) Color(0xFF62420F) else dashSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Takes the leftover width so the 18dp box keeps its size and long names ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                source.name,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    append(tr(source.mode))
                    // Active wins over selected, so at most one status label is appended.
                    when {
                        active -> append(" · ${tr("Active")}")
                        selected -> append(" · ${tr("Selected")}")
                    }
                },
                style = MaterialTheme.typography.labelSmall,
                color = dashGold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(1.dp, Color.White, RoundedCornerShape(4.dp))
                .background(
                    if (active || selected) dashGold else Color.Transparent,
                    RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Check mark for the active or selected playlist
            if (active || selected) {
                Text(
                    "✓",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
