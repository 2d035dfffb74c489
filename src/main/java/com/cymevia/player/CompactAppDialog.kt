/*
 * Shows content in a full-width-capable dialog whose pixel density is recomputed from the system
 * density, and supplies a control for choosing an interface scale between 50% and 120%.
 * CompactAppDialog picks the density, optionally shrinking it through fittedDialogScale when
 * fitToScreen is set, then hands the content to CompactAppDialogContent, which caps its height and
 * publishes that cap through LocalDialogHeight. InterfaceSizeControl holds no state of its own: it
 * shows the scale it is given as a whole percent and reports every change through onChange, so the
 * caller must feed the new value back for the display to move.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * The 460 dp default is what readers get when no CompactAppDialogContent encloses them.
 */
val LocalDialogHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { 460.dp }

/**
 * Renders content in a dialog at the system density times a fit factor, keeping the caller's font
 * scale, so scaling applied by an outer LocalDensity does not carry into the dialog.
 */
@Composable
fun CompactAppDialog(
    designHeight: Float,
    fitToScreen: Boolean = false,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    val originalDensity = LocalDensity.current
    val context = LocalContext.current
    val systemDensity = context.resources.displayMetrics.density
    val configuration = LocalConfiguration.current
    // A font scale below 1 is raised to 1, so small-font settings never shrink the height sent to
    // the fit calculation; for example 1.3 times a design height of 460 sends 598.
    val fontScale = originalDensity.fontScale.coerceAtLeast(1f)
    val viewportGuard = if (fitToScreen) {
        fittedDialogScale(
            originalDensity.density / systemDensity,
            configuration.screenWidthDp.toFloat(),
            configuration.screenHeightDp.toFloat(),
            500f,
            fontScale * designHeight
        )
    } else {
        1f
    }
    // Without fitToScreen the factor is 1, so the dialog uses the plain system density.
    val fittedDensity = systemDensity * viewportGuard

    // Turning off the platform default width lets the dialog take the size of its content.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        CompositionLocalProvider(
            LocalDensity provides Density(density = fittedDensity, fontScale = originalDensity.fontScale)
        ) {
            CompactAppDialogContent(designHeight = designHeight, content = content)
        }
    }
}

/**
 * Centres the dialog's content and gives it its height limit: the design height, or less where
 * the screen is shorter. Content reads the limit through [LocalDialogHeight].
 */
@Composable
private fun CompactAppDialogContent(designHeight: Float, content: @Composable () -> Unit) {
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // The cap is the smaller of the design height and nine tenths of the screen height; a 400 dp
    // screen with a 460 design height gives 360 dp.
    val height = minOf(designHeight.dp, screenHeight * .9f)
    Box(Modifier.padding(12.dp), contentAlignment = Alignment.Center) {
        CompositionLocalProvider(LocalDialogHeight provides height, content = content)
    }
}

/**
 * Lays out an optional auto-fit button, minus and plus buttons around the current percent, and a
 * slider with its end labels.
 */
@Composable
fun InterfaceSizeControl(
    scale: Float,
    fitToScreen: Boolean = false,
    onAutoFit: (() -> Unit)? = null,
    onChange: (Float) -> Unit
) {
    // All controls work on this rounded percent, so each button press moves exactly one whole
    // percent.
    val percent = (normalizeInterfaceScale(scale) * 100).roundToInt()
    Column(
        modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The auto-fit button is shown only when a handler is given, and its label gains a leading
        // mark while fitToScreen is true.
        onAutoFit?.let {
            OutlinedButton(
                onClick = it,
                modifier = Modifier.fillMaxWidth().height(34.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            ) {
                Text(
                    text = "${if (fitToScreen) "\u2713  " else ""}Auto fit to this screen",
                    color = Color(0xFFFFC34D)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Interface size",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
            // Keyed on percent and onChange so the handler is rebuilt with the current value; at
            // 87% a press sends normalizeInterfaceScale(0.86), and the button disables itself at
            // 50%.
            OutlinedButton(
                onClick = remember(percent, onChange) { { onChange(normalizeInterfaceScale((percent - 1) / 100f)) } },
                modifier = Modifier.size(width = 46.dp, height = 34.dp),
                enabled = percent > 50,
                contentPadding = PaddingValues(0.dp)
            ) { Text("−") }
            Text("$percent%", modifier = Modifier.width(58.dp), color = Color.White, textAlign = TextAlign.Center)
            OutlinedButton(
                onClick = remember(percent, onChange) { { onChange(normalizeInterfaceScale((percent + 1) / 100f)) } },
                modifier = Modifier.size(width = 46.dp, height = 34.dp),
                enabled = percent < 120,
                contentPadding = PaddingValues(0.dp)
            ) { Text("+") }
        }
        // The slider works in percent rather than scale; a drag to 93.4 rounds to 93 and sends
        // 0.93, without passing through normalizeInterfaceScale.
        Slider(
            value = percent.toFloat(),
            onValueChange = remember(onChange) { { onChange(it.roundToInt() / 100f) } },
            modifier = Modifier.fillMaxWidth().height(30.dp),
            valueRange = 50f..120f,
            steps = 69, // 1% stops from 50% through 120%
            colors = SliderDefaults.colors(thumbColor = Color(0xFFFFC34D), activeTrackColor = Color(0xFFFFC34D))
        )
        // The end labels match the slider's valueRange and must be changed together with it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("50%", color = Color.LightGray, style = MaterialTheme.typography.labelSmall)
            Text("120%", color = Color.LightGray, style = MaterialTheme.typography.labelSmall)
        }
    }
}
