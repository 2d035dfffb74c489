package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/**
 * Frames a remote-controlled button: while the D-pad focus is anywhere inside content, the frame is
 * tinted gold and drawn with a 2dp gold outline over whatever border modifier brings.
 */
@Composable
fun PlayerRemoteFocusFrame(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .onFocusChanged { focused = it.hasFocus }
            .then(if (focused) Modifier.background(Gold.copy(alpha = 0.16f), shape).border(2.dp, Gold, shape) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
