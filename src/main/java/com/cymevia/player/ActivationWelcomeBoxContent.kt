/*
 * Builds the content for a box with known size limits: a column centred in that space, with an
 * optional QR image above an activation label and a shortened web address. The QR side comes from
 * the box size: in compact mode with a 200dp by 160dp box, the height gives 200−44 = 156dp and
 * three quarters of the width gives 120dp, so the QR is 120dp. A box too small for either value
 * still gets a 24dp QR. The compact flag lowers both the space kept for the text and every font
 * size.
 */
package com.cymevia.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Box content – QR code with the activation label and URL, centred. */
internal fun ActivationWelcomeBoxContent(
    compact: Boolean,
    qr: ImageBitmap?,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    // QR side: the height left after the label area, at most 3/4 of the width, at least 24dp
    val qrSize = minOf(
        maxHeight - (if (compact) 44 else 60).dp,
        maxWidth * 0.75f,
    ).coerceAtLeast(24.dp)

    // centre vertically in the available space
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── QR Code ──────────────────────────────────
        if (qr != null) {
            // The image is drawn only when a bitmap exists. The white background shows through the
            // 3dp padding inside qrSize, which leaves a light margin round the code on a dark
            // screen.
            Image(
                bitmap = qr,
                contentDescription = tr("Scan to Activate"),
                modifier = Modifier
                    .size(qrSize)
                    .background(Color.White)
                    .padding(3.dp)
                    .testTag("welcome_qr"),
            )
        }

        // ── "Scan to Activate" label + URL ────────────
        Text(
            tr("Scan to Activate"),
            color = WelcomeGold,
            fontSize = if (compact) 10.sp else 14.sp,
        )
        // The address is shown without its scheme prefix. It is centred and wraps to at most two
        // lines, so a long address stays under the QR.
        Text(
            "https://www.tv-panel.example".removePrefix("https://"),
            color = Color.White,
            fontSize = if (compact) 8.sp else 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (compact) 10.sp else 14.sp,
            maxLines = 2,
        )
    }
}
