/*
 * Shows the selected channel's name as white semibold text, padded and passed through
 * scrollingName.
 */
package com.cymevia.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

@Composable
internal fun LiveTvChannelNameContent(
    selected: Channel,
) {
    // maxLines = 1 keeps long names on one line instead of wrapping.
    Text(
        selected.name,
        modifier =
            Modifier
                .padding(horizontal = 9.dp, vertical = 5.dp)
                .scrollingName(),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
