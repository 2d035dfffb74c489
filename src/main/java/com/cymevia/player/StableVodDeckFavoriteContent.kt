/*
 * Draws the deck's favorite toggle label: a filled or outlined heart in VodGold, then a translated
 * add or remove caption, both chosen from binding.favorite.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StableVodDeckFavoriteContent(
    private val binding: VodBrowseBinding
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The icon has no content description, so the caption beside it is the only text for this
        // state.
        Icon(if (binding.favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(18.dp), tint = VodGold)
        Spacer(Modifier.width(5.dp))
        Text(tr(if (binding.favorite) "Remove current" else "Add current"), color = VodGold)
    }
}
