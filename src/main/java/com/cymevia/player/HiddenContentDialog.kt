package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One hidden group or item: its control key ("section|level|id") and the name shown for it. */
internal data class LibraryItem(val key: String, val label: String)

/**
 * Lists the hidden groups and items of one section ("Live", "Movies" or "Series"), groups first,
 * each with Restore. The list follows the store, so a restored entry leaves it at once.
 */
@Composable
internal fun HiddenContentDialog(store: ContentControlStore, section: String, onDismiss: () -> Unit) {
    val items = store.hidden
        .filter { it.startsWith("$section|") }
        .sortedWith(compareBy({ !it.startsWith("$section|Group|") }, { store.label(it).lowercase() }))
        .map { LibraryItem(it, store.label(it)) }
    CompactAppDialog(designHeight = 470f, onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .heightIn(max = LocalDialogHeight.current)
                .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
                .background(Color(0xFF171615), RoundedCornerShape(16.dp))
                .padding(horizontal = 17.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(tr(section), color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (items.isEmpty()) Text(tr("No content available"), color = Muted)
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(items.size, key = HiddenContentDialogKeyLambda(LibraryItem::key, items)) { index ->
                    val item = items[index]
                    Row(
                        Modifier.fillMaxWidth().background(Color(0xFF202123), RoundedCornerShape(9.dp)).padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(item.label, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(item.key.split('|').getOrElse(1) { "" }, color = Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        SettingsFocusItem(
                            "Restore",
                            Modifier.width(110.dp).height(39.dp),
                            onClick = remember(store, item.key) { HiddenContentDialogRestoreAction(store, item.key) }
                        )
                    }
                }
            }
            SettingsFocusItem(tr("Close"), Modifier.fillMaxWidth().height(36.dp), onClick = onDismiss)
        }
    }
}
