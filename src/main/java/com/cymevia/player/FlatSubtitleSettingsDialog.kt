package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The subtitle settings dialog: the drafts are shown and edited through the callbacks, onSave
 * commits them and onBack (also Back or a tap outside) closes without saving.
 */
@Composable
internal fun FlatSubtitleSettingsDialog(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    size: Int,
    onSizeChange: (Int) -> Unit,
    color: Int,
    onColorChange: (Int) -> Unit,
    background: Int,
    onBackgroundChange: (Int) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    // The values the dialog opened with, for Reset.
    val opened = remember { listOf(if (enabled) 1 else 0, size, color, background) }
    CompactAppDialog(designHeight = 375f, onDismissRequest = onBack) {
        ValueControlsContentLambda(
            enabled, onEnabledChange, size, onSizeChange, color, onColorChange, background, onBackgroundChange,
            "Subtitle Settings", onSave, onBack,
            {
                onEnabledChange(opened[0] == 1)
                onSizeChange(opened[1])
                onColorChange(opened[2])
                onBackgroundChange(opened[3])
            }
        )()
    }
}
