/*
 * Row content that shows actionLabel as plain Text in the theme's default style.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TvPinDialogFrameAction(
    private val actionLabel: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(actionLabel)
    }
}
