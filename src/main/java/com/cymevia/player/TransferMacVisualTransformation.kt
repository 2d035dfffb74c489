/*
 * Displays a raw string in two-character groups joined by colons and maps cursor offsets between
 * the raw and the colon-separated text.
 */
package com.cymevia.player

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object TransferMacVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = text.text.chunked(2).joinToString(":")
        // Counts the colons actually inserted. For length 5 the chunks are 2+2+1, giving (5-1)/2 =
        // 2. Empty text gives 0.
        val maxSeparators = (text.length - 1).coerceAtLeast(0) / 2
        return TransformedText(
            AnnotatedString(formatted),
            object : OffsetMapping {
                // In "aabbcc", offset 6 maps to 6 + min(3, 2) = 8, the end of "aa:bb:cc". The cap
                // keeps the end from passing a colon that was never added.
                override fun originalToTransformed(offset: Int): Int =
                    offset + (offset / 2).coerceAtMost(maxSeparators)

                // Each 3-character group "xx:" holds one colon, so 8 maps back to 8 - 2 = 6.
                // Clamping keeps the result within the raw text.
                override fun transformedToOriginal(offset: Int): Int =
                    (offset - (offset / 3)).coerceIn(0, text.length)
            }
        )
    }
}
