/*
 * Draws a full-width, rounded, clickable settings row with a blue gear icon beside bold "Settings"
 * text; clicking it passes the page name "Settings" to onOpenPage.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color.Companion.Blue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.HomeScreenSettingsItem(
    onOpenPage: (String) -> Unit,
) {
    Surface(
        onClick = { onOpenPage("Settings") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Panel,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description gives the icon no accessibility label of its own; the
            // text beside it carries the meaning.
            Icon(Icons.Default.Settings, null, tint = Blue)
            Text("Settings", fontWeight = FontWeight.Bold)
        }
    }
}
