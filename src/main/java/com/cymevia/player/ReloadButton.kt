/*
 * Draws an icon button sized to toolbarSize dp, with its content at half that size, and a click
 * passes "Reload" to onOpenPage.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Reload button of the home toolbar; shows a spinner and is disabled while reloading.
internal class ReloadButton(
    private val reloading: Boolean,
    private val toolbarSize: Float,
    private val onOpenPage: (String) -> Unit,
) {
    @Composable
    fun Content() {
        // While reloading is true the button is disabled, so further clicks send no new Reload
        // until the flag clears.
        IconButton(
            onClick = { onOpenPage("Reload") },
            modifier = Modifier.size(toolbarSize.dp),
            enabled = !reloading
        ) {
            // Spinner and icon share the same half-size square; toolbarSize 48 gives 24 dp for
            // either, so the button keeps its layout when switching.
            if (reloading) {
                CircularProgressIndicator(
                    modifier = Modifier.size((toolbarSize * 0.5f).dp),
                    color = Gold,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(Icons.Default.Refresh, "Reload", Modifier.size((toolbarSize * 0.5f).dp), Gold)
            }
        }
    }
}
