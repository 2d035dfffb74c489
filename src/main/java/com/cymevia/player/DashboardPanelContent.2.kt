package com.cymevia.player

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Acts as the content lambda of a Column and holds no state of its own; every field is read and
 * written through the caller's state holders, so the caller sees edits right away.
 */
internal class DashboardPanelContent(
    private val keyboardOpen: Boolean,
    private val playlistNameFocus: FocusRequester,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri>,
    private val mode: MutableState<String>,
    private val testedCount: MutableIntState,
    private val localMessage: MutableState<String>,
    private val playlistName: MutableState<String>,
    private val host: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(
        dashboardPanel: ColumnScope,
    ) {
        with(dashboardPanel) {
            // The mode row is hidden while the keyboard is open; the current mode and field values
            // stay as they are.
            if (!keyboardOpen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These strings are both the button labels and the mode values compared below,
                    // so renaming one means changing every check that uses it.
                    listOf("M3U URL", "Xtream Codes", "Local M3U File").forEach { item ->
                        DashboardButton(
                            text = item,
                            selected = mode.value == item,
                            modifier = Modifier.weight(1f),
                        ) {
                            // Switching mode clears the test count and message; the local file mode opens the picker right away.
                            mode.value = item
                            testedCount.intValue = 0
                            localMessage.value = ""
                            if (item == "Local M3U File") {
                                // No MIME filter is set, so the picker accepts any file type.
                                launcher.launch(arrayOf("*/*"))
                            }
                        }
                    }
                }
            }

            DashboardInput(
                value = playlistName.value,
                onValue = { playlistName.value = it },
                label = "Playlist Name (optional)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(playlistNameFocus),
            )

            if (mode.value == "Local M3U File") {
                DashboardButton(
                    text = "Choose M3U file",
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Lets a file be picked again without leaving and re-entering local mode.
                    launcher.launch(arrayOf("*/*"))
                }
            } else {
                DashboardInput(
                    value = host.value,
                    onValue = { host.value = it },
                    label = if (mode.value == "M3U URL") "M3U URL (http:// or https://)" else "Host URL",
                    modifier = Modifier.fillMaxWidth(),
                )

                if (mode.value == "Xtream Codes") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DashboardInput(
                            value = username.value,
                            onValue = { username.value = it },
                            label = "User Name",
                            modifier = Modifier.weight(1f),
                        )
                        DashboardInput(
                            value = password.value,
                            onValue = { password.value = it },
                            label = "Password",
                            modifier = Modifier.weight(1f),
                            password = true,
                        )
                    }
                }
            }
        }
    }
}
