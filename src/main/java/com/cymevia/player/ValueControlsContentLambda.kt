/*
 * ValueControlsContentLambda holds twelve values and passes them by position to
 * valueControlsContent. That composable draws a bounded column with a fixed title, a scrollable
 * block of settings and a fixed row of three buttons. It keeps no state of its own apart from the
 * scroll position. Every value is read from its arguments, so a change shows only after the caller
 * passes the new value back in.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Field names differ from the target's parameters: minValue becomes size, maxValue color, step
 * background, label title, onStart onSave and onStop onBack.
 */
class ValueControlsContentLambda(
    val enabled: Boolean,
    val onChange: (Boolean) -> Unit,
    val minValue: Int,
    val onMin: (Int) -> Unit,
    val maxValue: Int,
    val onMax: (Int) -> Unit,
    val step: Int,
    val onStep: (Int) -> Unit,
    val label: String,
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onReset: () -> Unit
) {
    @Composable
    operator fun invoke(): Unit =
        valueControlsContent(
            this.enabled,
            this.onChange,
            this.minValue,
            this.onMin,
            this.maxValue,
            this.onMax,
            this.step,
            this.onStep,
            this.label,
            this.onStart,
            this.onStop,
            this.onReset
        )
}

/** Text colours offered for subtitles, as ARGB values. */
private val subtitleTextColors = listOf(
    "White" to 0xFFFFFFFF.toInt(),
    "Yellow" to 0xFFFFEB3B.toInt(),
    "Green" to 0xFF8BC34A.toInt(),
    "Cyan" to 0xFF4DD0E1.toInt()
)

/** Backgrounds offered behind subtitles, as ARGB values; 0 draws none. */
private val subtitleBackgrounds = listOf(
    "None" to 0x00000000,
    "Shadow" to 0x99000000.toInt(),
    "Black" to 0xFF000000.toInt()
)

/**
 * Body of the subtitle settings dialog: on/off, size (12..120 in steps of 2), text colour and
 * background. Every control only reports the new value; onSave commits, onBack discards and
 * onReset brings back the values the dialog opened with.
 */
@Composable
internal fun valueControlsContent(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    size: Int,
    onSizeChange: (Int) -> Unit,
    color: Int,
    onColorChange: (Int) -> Unit,
    background: Int,
    onBackgroundChange: (Int) -> Unit,
    title: String,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onReset: () -> Unit
) {
    // The width is capped at 445dp and the height at LocalDialogHeight.current, so on short
    // screens the middle block scrolls instead of growing.
    Column(
        modifier = Modifier
            .widthIn(max = 445.dp)
            .heightIn(max = LocalDialogHeight.current)
            .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
            .background(Color(0xFF171615), RoundedCornerShape(16.dp))
            .padding(horizontal = 17.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(tr(title), color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // weight with fill = false sizes this block after the title and the button row, and only
        // as tall as it needs. The buttons therefore stay in view while the settings scroll.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // enabled goes to On and its negation to Off, so exactly one of the two receives true.
            // Tapping either reports its value even if it is already set.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SettingsFocusItem("On", Modifier.weight(1f).height(36.dp), enabled) { onEnabledChange(true) }
                SettingsFocusItem("Off", Modifier.weight(1f).height(36.dp), !enabled) { onEnabledChange(false) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Size", color = Color.White, modifier = Modifier.weight(1f))
                // The result is clamped to 12..120. At 12, minus gives 10, which clamps to 12. An
                // odd 13 gives 11, which also clamps to 12.
                SettingsFocusItem("−", Modifier.width(51.dp).height(36.dp)) { onSizeChange((size - 2).coerceIn(12, 120)) }
                // The raw size is shown without clamping, so a value outside 12..120 shows as
                // passed in.
                Text("$size", color = Color.White, modifier = Modifier.width(44.dp), textAlign = TextAlign.Center)
                SettingsFocusItem("+", Modifier.width(51.dp).height(36.dp)) { onSizeChange((size + 2).coerceIn(12, 120)) }
            }
            Text("Text color", color = Muted)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A colour is matched by exact integer equality, so a value not in
                // subtitleTextColors gives true to no entry.
                subtitleTextColors.forEach { (name, value) ->
                    SettingsFocusItem(name, Modifier.weight(1f).height(36.dp), color == value) { onColorChange(value) }
                }
            }
            Text("Background", color = Muted)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                subtitleBackgrounds.forEach { (name, value) ->
                    SettingsFocusItem(name, Modifier.weight(1f).height(36.dp), background == value) { onBackgroundChange(value) }
                }
            }
        }
        // Each of the three buttons has weight 1f, so they split the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SettingsFocusItem("Save", Modifier.weight(1f).height(36.dp), onClick = onSave)
            SettingsFocusItem("Reset", Modifier.weight(1f).height(36.dp), onClick = onReset)
            SettingsFocusItem("Cancel", Modifier.weight(1f).height(36.dp), onClick = onBack)
        }
    }
}
