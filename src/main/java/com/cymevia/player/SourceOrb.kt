package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A round badge with the initials of text: the first letters of its first two words, e.g. "BBC
 * One" gives "BO", or "?" when text has no letter or digit.
 */
@Composable
fun SourceOrb(text: String, modifier: Modifier = Modifier, textSize: TextUnit = 12.sp) {
    val initials = text.split(' ', '-', '_', '.', '|')
        .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
        .take(2)
        .joinToString("")
        .uppercase()
        .ifEmpty { "?" }
    Box(
        modifier
            .clip(CircleShape)
            .background(Black)
            .border(1.dp, Gold, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = Gold, fontSize = textSize, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
