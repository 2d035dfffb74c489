/*
 * Draws the 22 dp lock toggle icon for the manage options menu, choosing the picture from
 * isLocked.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ManageOptionsLockIcon(
    private val isLocked: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The picture is the opposite of the state: isLocked true shows the open lock, and false
        // shows the closed lock.
        Icon(
            imageVector = if (isLocked) Icons.Filled.LockOpen else Icons.Filled.Lock,
            contentDescription = "Lock or unlock",
            modifier = Modifier.size(22.dp)
        )
    }
}
