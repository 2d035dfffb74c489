/*
 * Draws the 22 dp hide or show toggle icon for the manage options menu, choosing the picture from
 * isHidden.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ManageOptionsVisibilityIcon(
    private val isHidden: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Inverted like the lock icon: a hidden item shows the open eye, and a shown item shows
        // the crossed-out eye.
        Icon(
            imageVector = if (isHidden) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            contentDescription = "Hide or show",
            modifier = Modifier.size(22.dp)
        )
    }
}
