/*
 * Renders the parental control status inside a row: a lock icon, a 10 dp gap and a bold label, all
 * read from store.enabled.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ParentalSettingsStatus(
    private val store: ContentControlStore
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shows the current state directly, with the closed lock when enabled; the null
        // description leaves the text label to describe it for accessibility.
        Icon(if (store.enabled) Icons.Filled.Lock else Icons.Filled.LockOpen, null)
        Spacer(Modifier.width(10.dp))
        Text(if (store.enabled) "ENABLED  •  ON" else "DISABLED  •  OFF", fontWeight = FontWeight.Bold)
    }
}
