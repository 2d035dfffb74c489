/*
 * Shows a bordered dialog listing four aspect-ratio modes and lets the user pick one. A pick is
 * written both into the shared aspectMode state and into playbackPrefs under
 * "playback_aspect_ratio", so the live player and later sessions read the same string. Picking
 * also closes the dialog by clearing showAspectDialog and sets controlsVisible back to true.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AspectRatioDialogContent(
    private val playbackPrefs: SharedPreferences,
    private val controlsVisible: MutableState<Boolean>,
    private val aspectMode: MutableState<String>,
    private val showAspectDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.widthIn(max = 350.dp)
                .border(1.5.dp, Gold, RoundedCornerShape(16.dp))
                .background(Color(0xFF171513), RoundedCornerShape(16.dp))
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("Aspect Ratio", color = Gold, style = MaterialTheme.typography.titleLarge)
            // These strings are also the stored preference values, so a saved value not in this
            // list leaves no row marked.
            listOf("Default", "16:9", "4:3", "Zoom").forEach { mode ->
                val checkedMode = mode == aspectMode.value
                // The checkmark prefix and the selected flag come from the same comparison, e.g.
                // with aspectMode "4:3" only that row reads "✓  4:3".
                SettingsFocusItem((if (checkedMode) "✓  " else "") + mode, Modifier.fillMaxWidth().height(44.dp), selected = mode == aspectMode.value) {
                    aspectMode.value = mode
                    playbackPrefs.edit().putString("playback_aspect_ratio", mode).apply()
                    showAspectDialog.value = false
                    controlsVisible.value = true
                }
            }
            Text("Zoom fills the screen and can crop edges.", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
