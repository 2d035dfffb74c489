/*
 * Draws the 22 dp favorite icon for the manage options menu, filled when favorite is true and
 * outlined otherwise.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ManageOptionsFavoriteIcon(
    private val favorite: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the lock and visibility icons, the description is passed through tr rather than
        // given as fixed text.
        Icon(
            imageVector = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = tr("Favorite"),
            modifier = Modifier.size(22.dp)
        )
    }
}
