/*
 * Shows the long-OK manage menu for a ManageTarget and applies each choice directly to the
 * ContentControlStore. The column's preview key handler receives the opening-release flag before
 * any button sees key events. The Hide and Lock icons read the store's current flags for the
 * target's section, level and id. A move stores a short result message, and that message shows
 * under the buttons. The flag and the message are remembered per target, so a new target starts
 * clean. ManageOptionButton draws each choice as one focusable row that highlights while focused.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The quick manage menu of one channel, title or group, opened by a long OK in the lists: favorite
 * (when onFavorite is given), hide, lock, and move up or down among its peers. Hide and lock flip
 * at once in the store; a move reports its result under the buttons.
 */
@Composable
internal fun ManageOptionsDialog(
    target: ManageTarget,
    store: ContentControlStore,
    favorite: Boolean,
    onFavorite: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // The menu opens while the long OK is still held; its release must not press the first button.
    val ignoreOpeningKeyRelease = remember(target) { mutableStateOf(true) }
    // Empty means no result line. Opening the menu for another target clears it.
    val message = remember(target) { mutableStateOf("") }
    // Dismissal goes through onDismiss. None of the buttons closes the dialog itself.
    CompactAppDialog(designHeight = 390f, onDismissRequest = onDismiss) {
        // onPreviewKeyEvent on the column sees key events before the buttons inside it do.
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .onPreviewKeyEvent(ManageOptionsKeyHandler(ignoreOpeningKeyRelease))
                .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
                .background(Color(0xFF171615), RoundedCornerShape(16.dp))
                .padding(horizontal = 17.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Long titles wrap to two lines and then end with an ellipsis.
            Text(target.title, color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(quickManageText("Choose an action with OK"), color = Muted, style = MaterialTheme.typography.bodySmall)
            // The favorite state comes from the caller, and the dialog only reports the press
            // through onFavorite.
            if (onFavorite != null) {
                ManageOptionButton(tr("Favorite"), { ManageOptionsFavoriteIcon(favorite)() }, onFavorite)
            }
            // The icon reflects store.isHidden for this target, and a press flips the target's
            // hidden flag in the store.
            ManageOptionButton(quickManageText("Hide"), { ManageOptionsVisibilityIcon(store.isHidden(target.section, target.level, target.id))() }) {
                store.toggleHidden(target)
            }
            ManageOptionButton(quickManageText("Lock"), { ManageOptionsLockIcon(store.isLocked(target.section, target.level, target.id))() }) {
                store.toggleLock(target)
            }
            // A move of -1 goes toward the front. When the store reports false, "Already first"
            // shows.
            ManageOptionButton(quickManageText("Up"), { Icon(Icons.Filled.KeyboardArrowUp, null, Modifier.size(22.dp)) }) {
                message.value = if (store.move(target, -1)) "Moved up \u2713" else "Already first"
            }
            ManageOptionButton(quickManageText("Down"), { Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(22.dp)) }) {
                // Messages are stored untranslated and pass through quickManageText only when
                // shown.
                message.value = if (store.move(target, 1)) "Moved down \u2713" else "Already last"
            }
            if (message.value.isNotEmpty()) Text(quickManageText(message.value), color = Gold)
        }
    }
}

/** One button of the manage menu: its icon, then its text. */
@Composable
private fun ManageOptionButton(text: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // Each button keeps its own focus flag, which drives its fill, border and font weight.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // onFocusChanged comes before background and border, so both read the current focus flag.
    Row(
        Modifier
            .fillMaxWidth()
            .height(42.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .background(if (focused.value) Gold.copy(alpha = 0.30f) else Color(0xEA141414), shape)
            .border(if (focused.value) 2.dp else 1.dp, Gold.copy(alpha = if (focused.value) 1f else 0.45f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon slot is called as given. For Favorite, Hide and Lock, the slot builds its icon
        // from the current state.
        icon()
        Spacer(Modifier.width(12.dp))
        Text(text, color = Color.White, fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Medium)
    }
}
