/*
 * Shows a dialog listing the episodes of one parent channel, driven entirely by the caller's
 * state: loading flag, error text, episodes and saved positions all come in as parameters, and
 * each user action goes back out through a callback. The loading, error and episode sections are
 * checked independently, so more than one can show at the same time. Picking an episode is handled
 * by SeasonEpisodeBrowser, and both Retry and Reload call the same onRetry.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * positions is passed straight to the browser; this composable does not read it itself.
 */
@Composable
fun XtreamEpisodePicker(
    parent: Channel,
    episodes: List<Channel>,
    loading: Boolean,
    error: String,
    positions: Map<String, Long>,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (Channel) -> Unit,
) {
    val gold = Color(0xFFFFC34D)
    // Both a dismiss request from the dialog and the Close button go to onDismiss.
    CompactAppDialog(designHeight = 430f, onDismissRequest = onDismiss) {
        // Capping the column at LocalDialogHeight keeps the content inside the dialog, and the
        // episode list is the part that gives up space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = LocalDialogHeight.current)
                .background(Color(0xFF171819), RoundedCornerShape(12.dp))
                .border(1.dp, gold, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("Seasons & Episodes"), color = gold, style = MaterialTheme.typography.titleMedium)
            Text(parent.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)

            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = gold)
                Text(tr("Loading…"), color = Color.LightGray)
            }

            // Blank or whitespace-only text counts as no error, so callers hide the section by
            // passing blank text.
            if (error.isNotBlank()) {
                Text(error, color = Color.White, maxLines = 3, overflow = TextOverflow.Ellipsis)
                OutlinedButton(onClick = onRetry) { Text(tr("Retry"), color = gold) }
            }

            if (episodes.isNotEmpty()) {
                // weight(1f, fill = false) lets the list take only the height it needs, between
                // 100 and 240 dp, and shrink first when the column reaches its cap.
                SeasonEpisodeBrowser(
                    episodes = episodes,
                    positions = positions,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .heightIn(min = 100.dp, max = 240.dp),
                    requestInitialFocus = true,
                    onSelect = onSelect,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while loading so a reload is not requested again mid-load; the Retry
                // button in the error section has no such guard.
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                ) { Text(tr("Reload"), color = gold) }
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) { Text(tr("Close"), color = gold) }
            }
        }
    }
}
