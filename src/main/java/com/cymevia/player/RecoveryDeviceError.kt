/*
 * Shows a recovery error message as padded 14 sp text in one fixed color, with the caller's text
 * unchanged.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RecoveryDeviceError(error: String) {
    Text(
        text = error,
        modifier = Modifier.padding(12.dp),
        color = Color(0xFFFFC4B9),
        fontSize = 14.sp,
    )
}
