package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's shared palette: gold accents on a near-black field.
val Gold = Color(0xFFFFC34D)
val Black = Color(0xFF08080C)
val Panel = Color(0xF01A1717)
val Muted = Color(0xFFCDCAD0)
val WelcomeGold = Color(0xFFE9BF62)

/** Extension form of [tr], for callers that translate a label in place. */
@Composable
fun String.tr(): String = tr(this)
