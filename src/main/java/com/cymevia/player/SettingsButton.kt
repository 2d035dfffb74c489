/*
 * Draws an icon button that is enabled in every state, sized to toolbarSize dp with a gold gear at
 * half that size; a click passes "Settings" to onOpenPage.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// Settings button of the home toolbar.
internal class SettingsButton(
    private val onOpenPage: (String) -> Unit,
    private val toolbarSize: Float,
    private val settingsHomeFocus: FocusRequester,
) {
    @Composable
    fun Content() {
        // Attaching settingsHomeFocus lets whoever holds that FocusRequester move focus straight
        // onto this button.
        IconButton(
            onClick = { onOpenPage("Settings") },
            modifier = Modifier.size(toolbarSize.dp).focusRequester(settingsHomeFocus),
            enabled = true
        ) {
            Icon(Icons.Default.Settings, "Settings", Modifier.size((toolbarSize * 0.5f).dp), Gold)
        }
    }
}
