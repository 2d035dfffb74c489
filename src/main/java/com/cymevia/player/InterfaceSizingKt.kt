/*
 * Pure sizing helpers that clamp the user's interface scale, pick a device profile from screen
 * size, and derive dialog, home window and home tile dimensions. Tile layout turns the clamped
 * scale into title, icon, subtitle and padding sizes, then shrinks them all by one factor so they
 * fit the tile's inner height.
 */
package com.cymevia.player

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Rounds to whole percent, then clamps to 0.5–1.2, so 1.234 becomes 1.2; NaN or infinite input
 * falls back to 0.8.
 */
fun normalizeInterfaceScale(value: Float): Float = if (value.isFinite()) (value * 100).roundToInt().coerceIn(50, 120) / 100f else .8f
fun normalizeDeviceProfile(value: String): String = if (value in listOf("Tablet", "TV")) value else "Auto"
/**
 * The dialog may use at most 88% of the width and 82% of the height, so 400dp wide with a 500
 * design width caps the scale at 0.704.
 */
fun fittedDialogScale(scale: Float, widthDp: Float, heightDp: Float, designWidth: Float, designHeight: Float): Float = minOf(normalizeInterfaceScale(scale), minOf(widthDp * .88f / designWidth, heightDp * .82f / designHeight))

fun effectiveDeviceProfile(preferred: String, television: Boolean, widthDp: Int, heightDp: Int): String {
    val compact = minOf(widthDp, heightDp) < 600 && !television
    // Screens under 320 on the short side are Phone even on TV; otherwise TV wins, and both "Auto"
    // and "Tablet" become Tablet.
    return if (compact || minOf(widthDp, heightDp) < 320) "Phone" else if (television || preferred == "TV") "TV" else "Tablet"
}

fun homeWindowLayout(width: Float, height: Float): HomeWindowLayout {
    val outer = height * .96f
    return HomeWindowLayout(outer, outer * .14f, outer * .26f, min(height * .018f, width * .012f))
}

fun homeTileLayout(width: Float, height: Float, action: Boolean, scale: Float, fontScale: Float = 1f): HomeTileLayout {
    // An action tile of 116 by 320 gives min(2, 2) = 2 before scaling.
    val baseScale = minOf(height / if (action) 58f else 150f, width / if (action) 160f else 230f).coerceIn(.65f, 2f) * normalizeInterfaceScale(scale)
    val innerHeight = (height - 8f).coerceAtLeast(10f)
    val title = ((if (action) 14f else 20f) * baseScale).coerceIn(if (action) 11f else 13f, if (action) 23f else 32f)
    val icon = ((if (action) 20f else 44f) * baseScale).coerceIn(14f, if (action) 32f else 76f)
    val subtitle = (13f * baseScale).coerceIn(9f, 18f)
    val pad = (baseScale * 3f).coerceIn(2f, 6f)
    // The subtitle row is shown only for non-action tiles when everything fits vertically.
    val stacked = !action && title * 1.12f * fontScale + icon + subtitle * 1.12f * fontScale + pad * 2 <= innerHeight
    // This factor only shrinks the sizes and never enlarges them; the subtitle and its padding
    // count only when stacked.
    val verticalScale = minOf(1f, innerHeight / (title * 1.12f * fontScale + icon + pad + if (stacked) 1.12f * subtitle * fontScale + pad else 0f))
    return HomeTileLayout(icon * verticalScale, title * verticalScale, subtitle * verticalScale, pad * verticalScale, stacked)
}
