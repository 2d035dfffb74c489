package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

internal val dashGold = Color(0xFFFFC64D)

private val dashPanel = Color(0xF01A1717)

internal val dashMuted = Color(0xFFCDCAD0)

data class PlaylistMenuAction(val icon: ImageVector, val label: String, val onClick: () -> Unit, val enabled: Boolean = true)

/**
 * The pane and folder callbacks default to no-ops, so callers that lack these features can leave
 * them out.
 */
data class PlaylistDashboardState(val enabled: Boolean, val status: String, val sourceUrl: String, val username: String, val password: String, val m3uUrl: String, val m3uContent: String, val m3uFileName: String, val onCheck: () -> Unit, val onLoadXtream: () -> Unit, val onLoadM3u: () -> Unit, val onLoadFile: () -> Unit, val onChooseFile: () -> Unit, val onIptvPlaylistPaneChange: (IptvPlaylistPane) -> Unit = {}, val onViewFolders: () -> Unit = {}, val onEditFolders: () -> Unit = {}, val onSetDefaultFolders: () -> Unit = {})

@Composable
private fun DashboardInput(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, password: Boolean = false) {
    val compact = compactPlaylistScreen()
    if (compact) {
        val focused = remember { androidx.compose.runtime.mutableStateOf(false) }
        val bringIntoView = remember { BringIntoViewRequester() }
        val imeBottom = androidx.compose.foundation.layout.WindowInsets.ime.getBottom(androidx.compose.ui.platform.LocalDensity.current)
        // Keep the focused field visible once the keyboard has settled.
        androidx.compose.runtime.LaunchedEffect(focused.value, imeBottom) {
            if (!focused.value) return@LaunchedEffect
            // Each imeBottom change while the keyboard animates restarts this effect and cancels
            // the pending delay, so the scroll runs only after the inset has held still for 150
            // ms.
            delay(150)
            bringIntoView.bringIntoView()
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            textStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White),
            cursorBrush = Brush.verticalGradient(listOf(dashGold, dashGold)),
            modifier = modifier
                .testTag("playlist_input_$label")
                .height(if (focused.value) 44.dp else 32.dp)
                .bringIntoViewRequester(bringIntoView)
                .onFocusChanged { focused.value = it.isFocused }
                .border(
                    if (focused.value) 2.dp else 1.dp,
                    if (focused.value) dashGold else Color(0xFF84714F),
                    RoundedCornerShape(8.dp)
                )
                .background(dashPanel, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            decorationBox = { inner ->
                androidx.compose.foundation.layout.Column(Modifier, verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
                    if (focused.value) {
                        Text(
                            label.tr(), color = dashGold, fontSize = 9.sp, lineHeight = 11.sp,
                            maxLines = 1
                        )
                    }
                    // The label acts as a placeholder only while the field is empty and unfocused.
                    // On focus it moves to the gold caption above, so the two never show together.
                    if (value.isEmpty() && !focused.value) {
                        Text(
                            text = label.tr(),
                            style = MaterialTheme.typography.bodySmall,
                            color = dashMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The decoration box must call inner() exactly once. It comes last so the
                    // typed text sits below the caption.
                    inner()
                }
            }
        )
        // The compact layout returns here and never reaches the outlined field below.
        return
    }
	    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.height(if (compact) 38.dp else 46.dp),
        placeholder = { Text(label.tr(), color = dashMuted, style = MaterialTheme.typography.labelMedium) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium,
	        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
	        shape = RoundedCornerShape(8.dp),
	        colors = OutlinedTextFieldDefaults.colors(
	            focusedTextColor = Color.White,
	            unfocusedTextColor = Color.White,
	            cursorColor = dashGold,
	            focusedBorderColor = dashGold,
	            unfocusedBorderColor = Color(0xFF84714F),
	            focusedPlaceholderColor = dashMuted,
	            unfocusedPlaceholderColor = dashMuted
	        )
	    )
	}

/**
 * Each of these `when` blocks is exhaustive over the enum with no else branch, so a new
 * PlaylistFileSource value will not compile until all four mappings cover it.
 */
private fun PlaylistFileSource.sourceType(): String = when (this) {
    PlaylistFileSource.XTREAM -> "Type=Xtream"
    PlaylistFileSource.M3U -> "Type=M3U8 URL"
    PlaylistFileSource.M3U_FILE -> "Type=M3U file"
}

private fun PlaylistFileSource.title(): String = when (this) {
    PlaylistFileSource.XTREAM -> "Xtream Codes API"
    PlaylistFileSource.M3U -> "M3U8 URL"
    PlaylistFileSource.M3U_FILE -> "M3U playlist file"
}

private fun PlaylistFileSource.subtitle(): String = when (this) {
    PlaylistFileSource.XTREAM -> "Login with the details provided with your IPTV service."
    PlaylistFileSource.M3U -> "Load the URL stored in world4k.conf."
    PlaylistFileSource.M3U_FILE -> "Choose a local .txt playlist file from world4k home."
}

private fun PlaylistFileSource.buttonLabel(): String = when (this) {
    PlaylistFileSource.XTREAM -> "View EPG/M3U Links"
    PlaylistFileSource.M3U -> "Connect and Load M3U8"
    PlaylistFileSource.M3U_FILE -> "Load Playlist File"
}
