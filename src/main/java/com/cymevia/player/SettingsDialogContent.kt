/*
 * Renders the body of a settings dialog as a composable function object. The body is either a
 * category picker or the choice group for the current option. Every selection control writes only
 * to the pending state holders passed in, so edits stay provisional while the dialog is open. The
 * OK button hands the pending values, the live state holders, prefs and settingsDialog to
 * saveAndClose. Cancel only sets settingsDialog to null and leaves the live holders alone. The
 * caller must supply matching pending and live states and invoke the instance inside a dialog.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SettingsDialogContent(
    private val subtitleDialog: Boolean,
    private val option: String,
    private val categoryDialog: Boolean,
    private val choices: List<String>,
    private val pendingCategory: MutableState<String>,
    private val pendingTime: MutableState<String>,
    private val pendingClock: MutableState<Boolean>,
    private val pendingSettingsSize: MutableIntState,
    private val pendingAutoFit: MutableState<Boolean>,
    private val pendingUiScale: MutableFloatState,
    private val pendingStreamFormat: MutableState<String>,
    private val pendingDeviceType: MutableState<String>,
    private val pendingHide: MutableIntState,
    private val pendingPlayer: MutableState<String>,
    private val categoryOkFocusRequester: FocusRequester,
    private val prefs: SharedPreferences,
    private val pendingSubs: MutableState<Boolean>,
    private val pendingSize: MutableIntState,
    private val pendingColor: MutableIntState,
    private val pendingBackground: MutableIntState,
    private val homeVodCategory: MutableState<String>,
    private val homeSeriesCategory: MutableState<String>,
    private val timeFormat: MutableState<String>,
    private val showClock: MutableState<Boolean>,
    private val playerChoice: MutableState<String>,
    private val deviceType: MutableState<String>,
    private val uiScale: MutableFloatState,
    private val automaticSize: MutableState<Boolean>,
    private val subtitlesEnabled: MutableState<Boolean>,
    private val subtitlesSize: MutableIntState,
    private val subtitlesColor: MutableState<Int>,
    private val subtitlesBackground: MutableState<Int>,
    private val settingsDialog: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Width is capped at 445.dp for subtitle dialogs and 480.dp otherwise. Height is capped by
        // the value provided through LocalDialogHeight.
        Column(
            modifier = Modifier
                .widthIn(max = if (subtitleDialog) 445.dp else 480.dp)
                .heightIn(max = LocalDialogHeight.current)
                .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
                .background(Color(0xFF171615), RoundedCornerShape(16.dp)).padding(
                    horizontal = 17.dp,
                    vertical = 14.dp
                ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The title is the option key passed through tr.
            Text(
                tr(option),
                color = Gold,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // weight(1f, fill = false) lets this scrolling body shrink under the height cap to
            // leave room for the title and button row, without stretching when the content is
            // short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // categoryDialog takes precedence, so the option branches are skipped even when
                // option matches one of them. Option still sets the title and is still passed to
                // saveAndClose.
                if (categoryDialog) {
                    Text(
                        "Select the category to open by default",
                        color = Color.White.copy(alpha = .85f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A LazyColumn nested inside a vertically scrolling Column needs a bounded
                    // height. heightIn(max = 240.dp) gives it one; Compose rejects nested
                    // same-direction scrolling with infinite height.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 240.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // "All" is always prepended, so three categories give four rows with "All"
                        // at index 0. An empty choices list still shows the "All" row.
                        val categoryChoices = listOf("All") + choices
                        items(categoryChoices.size) { index -> categoryChoiceRow(categoryChoices[index], pendingCategory) }
                    }
                } else when (option) {
                    "Live Stream Format" -> {
                        // A row is marked selected only when the pending value equals its label
                        // exactly. Clicking a row changes only pendingStreamFormat.
                        listOf("Auto", "HLS", "MPEG-TS").forEach { format -> CompactSelectionRow(format, pendingStreamFormat.value == format) { pendingStreamFormat.value = format } }
                        Text("Applies to compatible Xtream live URLs on next playback. Other playlist URLs stay as supplied.", color = Muted)
                    }
                    "Time Format" -> {
                        // Labels differ from the stored values: picking "12 hour format" stores
                        // "12 hours". If pendingTime holds neither string, no row appears
                        // selected.
                        CompactSelectionRow("12 hour format", pendingTime.value == "12 hours") { pendingTime.value = "12 hours" }
                        CompactSelectionRow("24 hour format", pendingTime.value == "24 hours") { pendingTime.value = "24 hours" }
                    }
                    "Show Clock" -> {
                        // Both rows read the same Boolean, so exactly one of them is marked
                        // selected at any time.
                        CompactSelectionRow("Enabled", pendingClock.value) { pendingClock.value = true }
                        CompactSelectionRow("Disabled", !pendingClock.value) { pendingClock.value = false }
                    }
                    "Device Type" -> {
                        // The language read here only feeds settingsSizeText.
                        val lang = LocalAppLanguage.current
                        Text(settingsSizeText(lang), color = Color.White, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            listOf("Auto", "Tablet", "TV").forEach { type ->
                                SettingsFocusItem(
                                    type,
                                    Modifier
                                        .weight(1f)
                                        .height(36.dp),
                                    pendingDeviceType.value == type
                                ) {
                                    // Choosing Tablet changes only the device type and keeps the
                                    // current auto-fit flag and scale.
                                    pendingDeviceType.value = type
                                    // Auto restores automatic sizing; TV switches to a fixed, larger scale
                                    if (type == "Auto") {
                                        pendingAutoFit.value = true
                                        pendingUiScale.floatValue = 1f
                                    }
                                    if (type == "TV") {
                                        pendingAutoFit.value = false
                                        pendingUiScale.floatValue = 1.1f
                                    }
                                }
                            }
                        }
                        // The settings size control is shown for every device type, unlike the
                        // interface size control below it.
                        SettingsSizeControl(pendingSettingsSize.intValue) { pendingSettingsSize.intValue = it }
                        // This control is hidden while TV is pending, so a TV choice keeps the
                        // fixed 1.1 scale set above. The first callback resets to automatic sizing
                        // at scale 1. The trailing one stores a manual scale and turns auto-fit
                        // off, so picking 1.2 gives scale 1.2 with auto-fit false.
                        if (pendingDeviceType.value != "TV") InterfaceSizeControl(pendingUiScale.floatValue, pendingAutoFit.value, {
                            pendingAutoFit.value = true
                            pendingUiScale.floatValue = 1f
                        }) {
                            pendingUiScale.floatValue = it
                            pendingAutoFit.value = false
                        }
                    }
                    "Player Controls Auto-Hide" -> {
                        Text("Hide the player controls after the last interaction.", color = Muted)
                        // Only 5, 10 and 15 are offered, and 5 is labelled as in "5 seconds
                        // (default)". If pendingHide holds any other value, no row is selected.
                        listOf(5, 10, 15).forEach { seconds -> CompactSelectionRow("$seconds seconds${if (seconds == 5) " (default)" else ""}", pendingHide.intValue == seconds) { pendingHide.intValue = seconds } }
                    }
                    "External Players" -> {
                        // The stored value is the display label itself, such as "VLC Player".
                        listOf("Auto (Media3)", "Media3 (Built-in)", "VLC Player", "MX Player").forEach { player -> CompactSelectionRow(player, pendingPlayer.value == player) { pendingPlayer.value = player } }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Wrapping the call in a lambda means saveAndClose runs only on click. It receives
                // every pending and live pair whatever option is open, together with option and
                // settingsDialog.
                val applyAction = {
                    saveAndClose(
                        option, prefs, pendingCategory, homeVodCategory, homeSeriesCategory,
                        pendingStreamFormat, pendingTime, timeFormat, pendingClock, showClock,
                        pendingPlayer, playerChoice, pendingHide, pendingDeviceType, deviceType,
                        pendingUiScale, uiScale, pendingAutoFit, automaticSize, pendingSettingsSize,
                        pendingSubs, subtitlesEnabled, pendingSize, subtitlesSize, pendingColor,
                        subtitlesColor, pendingBackground, subtitlesBackground, settingsDialog
                    )
                }
                // In the category dialog, the OK button carries categoryOkFocusRequester so that
                // whoever holds that requester can move focus onto it. Otherwise no requester is
                // attached.
                val applyButton = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .then(if (categoryDialog) Modifier.focusRequester(categoryOkFocusRequester) else Modifier)
                
                SettingsFocusItem("OK", applyButton, onClick = applyAction)
                // Cancel only clears settingsDialog; the pending values are not written to prefs
                // or to the live state here.
                SettingsFocusItem("Cancel", Modifier
                    .weight(1f)
                    .height(36.dp)) { settingsDialog.value = null }
            }
        }
    }
}
