/*
 * Keeps a settings-size percentage between 100 and 140 and uses it to size settings controls. The
 * value is read from shared preferences and kept current in composition by a change listener. The
 * stepper reports each new value to the caller through a callback and does not store it itself.
 * The large action row multiplies its height, padding, icon and font by that percentage, while the
 * focus item uses the same gold fill and border for focus and selection at a fixed size.
 */
package com.cymevia.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Preference key for the stored percentage; a value saved under any other key is not read here, so
 * savedSettingsSize falls back to its default of 110.
 */
const val SETTINGS_SIZE_KEY = "settings_size_v32"

/**
 * Any code that matches no branch, including an unknown language, gets the English label.
 */
fun settingsSizeText(language: String): String =
    when (appLanguageCode(language)) {
        "de" -> "Größe der Einstellungen"
        "fr" -> "Taille des paramètres"
        "es" -> "Tamaño de los ajustes"
        "tr" -> "Ayarlar boyutu"
        "ar" -> "حجم أقسام الإعدادات فقط"
        else -> "Settings size only"
    }

/**
 * Returns 110 when nothing is stored, and clamps the stored value so that 90 reads as 100 and 200
 * reads as 140, keeping every reader inside the stepper's range.
 */
fun savedSettingsSize(prefs: android.content.SharedPreferences): Int =
    prefs.getInt(SETTINGS_SIZE_KEY, 110).coerceIn(100, 140)

@Composable
fun rememberSettingsSize(): Int {
    val context = LocalContext.current
    // The preferences object is looked up again only when the context changes, so the listener
    // below stays on one instance across recompositions.
    val preferences = remember(context) {
        context.getSharedPreferences("world4k", android.content.Context.MODE_PRIVATE)
    }
    // The state is seeded from the saved value, so the first composition already shows it before
    // any change event arrives.
    val value = remember(preferences) { mutableIntStateOf(savedSettingsSize(preferences)) }
    DisposableEffect(preferences) {
        // Changes to any other key are ignored, and the new value is re-read through
        // savedSettingsSize so it is clamped the same way as the initial read.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == SETTINGS_SIZE_KEY) {
                value.intValue = savedSettingsSize(preferences)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when the composable leaves, or when preferences changes, stops the
        // listener from writing to state that is no longer shown.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading intValue here subscribes the caller, so each listener write recomposes it with the
    // new size.
    return value.intValue
}

@Composable
fun SettingsSizeControl(
    size: Int,
    onChange: (Int) -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            settingsSizeText(LocalAppLanguage.current),
            color = Color(0xFFFFC34D)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Steps down by 10 with a floor of 100; for example 110 gives 100, and the button then
            // disables itself.
            OutlinedButton(
                onClick = { onChange((size - 10).coerceAtLeast(100)) },
                enabled = size > 100
            ) { Text("−") }
            Text("$size%", color = Color.White)
            // Steps up by 10 with a ceiling of 140; an off-step 135 becomes 140 instead of 145.
            OutlinedButton(
                onClick = { onChange((size + 10).coerceAtMost(140)) },
                enabled = size < 140
            ) { Text("+") }
        }
    }
}

/**
 * Sizes scale linearly with the percentage: at size 120 the factor is 1.2, giving a minimum height
 * of 57.6 dp, a 22.8 dp icon and an 18 sp label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LargeSettingsAction(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    icon: ImageVector? = null,
    size: Int,
    onClick: () -> Unit
) {
    // Scale factor derived from the size percentage
    val s = size.coerceIn(100, 140) / 100f
    val focused = remember { mutableStateOf(false) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    val accent = Color(0xFFFFC34D)
    // Background, border and clickable come before padding, so the fill, outline and touch area
    // cover the padded region as well.
    Row(
        modifier
            .heightIn(min = (48 * s).dp)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                focused.value = state.isFocused
                // When the row gains focus, a coroutine scrolls it into view. Without this, a
                // focused row could sit off-screen during key navigation.
                if (state.isFocused) coroutineScope.launch { bringIntoViewRequester.bringIntoView() }
            }
            .background(
                if (focused.value || selected) accent.copy(alpha = 0.20f) else Color(0xEA141414),
                RoundedCornerShape(8.dp)
            )
            .border(
                if (focused.value) 2.dp else 1.dp,
                accent.copy(alpha = if (focused.value) 1f else 0.45f),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = (10 * s).dp, vertical = (8 * s).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon there is no spacer either, so the label starts right after the padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size((19 * s).dp), tint = accent)
            Spacer(Modifier.width((8 * s).dp))
        }
        // The line height scales together with the font, so two-line labels keep their spacing at
        // every size.
        Text(
            text = label,
            color = Color.White,
            fontSize = (15 * s).sp,
            fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Medium,
            lineHeight = (19 * s).sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One focusable button of the settings dialogs. Its size comes from the caller's modifier; a
 * selected item keeps the gold fill, and focus adds the bright border. The text is shown as given.
 */
@Composable
fun SettingsFocusItem(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val focused = remember { mutableStateOf(false) }
    val accent = Color(0xFFFFC34D)
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .onFocusChanged { focused.value = it.isFocused || it.hasFocus }
            .background(
                when {
                    // Focus is checked before selection, so a focused item that is also selected
                    // shows the stronger 0.30 fill.
                    focused.value -> accent.copy(alpha = 0.30f)
                    selected -> accent.copy(alpha = 0.18f)
                    else -> Color(0xEA141414)
                },
                shape
            )
            .border(
                if (focused.value) 2.dp else 1.dp,
                accent.copy(alpha = if (focused.value || selected) 1f else 0.45f),
                shape
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = Color.White,
            fontWeight = if (focused.value || selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
