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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The language picker of the settings page. A pick is only pending until OK, which stores it under
 * "language" and sets appLanguage, so every tr text switches; Cancel or Back keeps the old one.
 */
@Composable
internal fun LanguagePickerDialog(
    prefs: SharedPreferences,
    appLanguage: MutableState<String>,
    onDismiss: () -> Unit
) {
    val options = remember { getHomeLanguages() }
    val pending = remember { mutableStateOf(appLanguage.value) }
    val nameRequesters = remember(options) { options.map { FocusRequester() } }
    val boxRequesters = remember(options) { options.map { FocusRequester() } }
    val picker = remember(options, pending) { LanguagePickerItem(options, pending, nameRequesters, boxRequesters) }
    val listState = rememberLazyListState()
    CompactAppDialog(designHeight = 470f, onDismissRequest = onDismiss) {
        // Opens on the current language, or on the first one when it is not listed.
        LaunchedEffect(Unit) {
            focusLanguageItem(listState, options.indexOf(appLanguage.value).coerceAtLeast(0), nameRequesters)
        }
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .heightIn(max = LocalDialogHeight.current)
                .border(1.4.dp, Gold.copy(alpha = .9f), RoundedCornerShape(16.dp))
                .background(Color(0xFF171615), RoundedCornerShape(16.dp))
                .padding(horizontal = 17.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(tr("Change Language"), color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f, fill = false), state = listState) {
                items(options.size) { index -> picker.Item(this, index) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SettingsFocusItem("OK", Modifier.weight(1f).height(36.dp)) {
                    appLanguage.value = pending.value
                    prefs.edit().putString("language", pending.value).apply()
                    onDismiss()
                }
                SettingsFocusItem(tr("Cancel"), Modifier.weight(1f).height(36.dp), onClick = onDismiss)
            }
        }
    }
}
