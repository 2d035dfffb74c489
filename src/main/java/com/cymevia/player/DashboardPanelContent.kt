/*
 * Renders a dashboard panel's playlist source form: a mode selector, name and address inputs, a
 * test button, a save-and-load button and a one-line status. The enclosing Column calls invoke
 * with its ColumnScope. The string held in mode decides which inputs appear, and each input writes
 * straight back to the caller's MutableState. The test button builds a URL with computedUrl and
 * runs runPlaylistTest in the caller's scope, and pendingTest stops runs from overlapping.
 * Save-and-load hands the whole form state to recordAndLoad. The status line is picked from the
 * same flags, so it follows each step of a test or load.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Acts as the content lambda of a Column and holds no state of its own; every field is read and
 * written through the caller's state holders, so the caller sees edits right away.
 *
 * The "Test Connection / Save & Load" button row and the live status line
 * beneath it. Nothing is shown while the keyboard is open.
 */
internal class DashboardPanelContent(
    private val keyboardOpen: Boolean,
    private val playlistNameFocus: FocusRequester,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val loading: Boolean,
    private val testConnectionFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val onTestResult: (String) -> Unit,
    private val saveAndLoadFocus: FocusRequester,
    private val managedPlaylistMessage: String,
    private val context: Context,
    private val onApplySources: (List<SavedSource>) -> Unit,
    private val isTelevision: Boolean,
    private val pendingTest: MutableState<Boolean>,
    private val submissionPending: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val localText: MutableState<String?>,
    private val testedCount: MutableIntState,
    private val localMessage: MutableState<String>,
    private val host: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val sources: MutableState<List<SavedSource>>,
    private val editingIndex: MutableIntState,
    private val playlistName: MutableState<String>,
    private val selectedSourceIndex: MutableIntState,
    private val checkedIds: MutableState<Set<String>>,
    private val status: String,
    private val activeCount: Int,
    private val showConnectionDetails: MutableState<Boolean>,
) {

    /**
     * Declared as an operator so the enclosing Column can call the instance like a function. It
     * must run during composition, because every child it emits is a composable.
     */
    @Composable
    operator fun invoke(
        dashboardPanel: ColumnScope,
    ) {
        // Brings the caller's ColumnScope into receiver position for the mode row and the inputs.
        // The test and save row further down is emitted after this block has closed.
        with(dashboardPanel) {
            // Only the mode selector row is hidden while the keyboard is open. The name and
            // address inputs below sit outside this check and stay visible.
            if (!keyboardOpen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These labels are also the mode values. Later checks in this method compare
                    // mode.value against the same exact strings, so changing one label also
                    // changes which inputs and branches apply.
                    listOf("M3U URL", "Xtream Codes", "Local M3U File").forEach { item ->
                        DashboardButton(
                            label = item,
                            accent = mode.value == item,
                            modifier = Modifier.weight(1f),
                        ) {
                            // Switching mode clears the test count and message; the local file mode opens the picker right away.
                            mode.value = item
                            testedCount.intValue = 0
                            localMessage.value = ""
                            if (item == "Local M3U File") {
                                launcher.launch(arrayOf("*/*"))
                            }
                        }
                    }
                }
            }

            // Shown in every mode. playlistNameFocus lets the caller move focus straight to this
            // field.
            DashboardInput(
                value = playlistName.value,
                onValue = { playlistName.value = it },
                label = "Playlist Name (optional)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(playlistNameFocus),
            )

            // In local mode a picker button takes the place of the address and credential fields.
            // host, username and password keep their values, so switching back shows the earlier
            // entries.
            if (mode.value == "Local M3U File") {
                DashboardButton(
                    label = "Choose M3U file",
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    launcher.launch(arrayOf("*/*"))
                }
            } else {
                // One field serves both network modes and only its label changes. For example, in
                // "Xtream Codes" mode it reads "Host URL" and is followed by the credential row.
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

        // The test and save row, like the mode row, is emitted only while the keyboard is closed.
        if (!keyboardOpen) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // This focusProperties pairs with the one on the save button, so directional right
                // from Test moves to Save and directional left moves back.
                DashboardButton("▶ Test Connection", modifier = Modifier.weight(1f).height(28.dp).testTag("playlist_test").focusRequester(testConnectionFocus).focusProperties { right = saveAndLoadFocus }) {
                    // Presses are ignored while a test, a load or a save is in progress, so a new
                    // test never starts on top of one of these.
                    if (pendingTest.value || loading || submissionPending.value) return@DashboardButton
                    if (mode.value == "Local M3U File") {
                        // Local mode makes no network call and just reports the count held in
                        // testedCount. For example, with file text present and a count of 120 it
                        // shows "Local playlist has 120 EXTINF entries". Null or blank text shows
                        // the prompt instead.
                        localMessage.value = if (!localText.value.isNullOrBlank()) "Local playlist has ${testedCount.intValue} EXTINF entries" else "Choose an M3U file first"
                        return@DashboardButton
                    }
                    val u = computedUrl(mode, host, username, password)
                    if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) { localMessage.value = "Enter a valid HTTP or HTTPS URL / Xtream credentials"; return@DashboardButton }

                    // pendingTest is set before the coroutine is launched, so a second press is
                    // caught by the guard above and the status line switches to "Testing
                    // connection…". runPlaylistTest is handed the same pendingTest and
                    // localMessage holders.
                    pendingTest.value = true
                    localMessage.value = "Connecting to playlist server…"
                    scope.launch {
                        runPlaylistTest(u, onTestResult, localMessage, pendingTest)
                    }
                }
                DashboardButton("▣ Save & Load", modifier = Modifier.weight(1f).height(28.dp).testTag("playlist_save").focusRequester(saveAndLoadFocus).focusProperties { left = testConnectionFocus }) {
                    // The state holders are passed themselves rather than their values, so
                    // recordAndLoad can write results back into the form. On a television the save
                    // is followed by a load, and testedCount is passed in as formTab.
                    recordAndLoad(
                        blocked = loading,
                        fallbackMessage = managedPlaylistMessage,
                        context = context,
                        loadAfterSave = isTelevision,
                        scope = scope,
                        busy = pendingTest,
                        pending = submissionPending,
                        mode = mode,
                        url = host,
                        username = username,
                        password = password,
                        localText = localText,
                        message = localMessage,
                        sources = sources,
                        editIndex = editingIndex,
                        playlistName = playlistName,
                        selectedIndex = selectedSourceIndex,
                        checkedIds = checkedIds,
                        formTab = testedCount,
                        onChecked = onApplySources,
                        saveLoadFocus = saveAndLoadFocus,
                    )
                }
            }
            // Messages are chosen in priority order: a load or save first, then a running test,
            // then localMessage, then status, then the count. For example, with no activity, an
            // empty localMessage, an empty status and activeCount 42, the line reads "Loaded
            // entries: 42".
            val liveConnectionMessage = when {
                loading || submissionPending.value -> {
                    "Loading selected playlists…"
                }
                pendingTest.value -> "Testing connection…"
                else -> localMessage.value.ifBlank { status }.ifBlank { "Loaded entries: $activeCount" }
            }
            // Tapping opens the connection details only when no test or load is running and
            // PlaylistConnectionDiagnostics.lastReport is not blank. Otherwise the text ignores
            // clicks, and long messages are cut to one line with an ellipsis.
            Text(
                liveConnectionMessage,
                style = MaterialTheme.typography.labelSmall,
                color = dashMuted,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !pendingTest.value && !loading && PlaylistConnectionDiagnostics.lastReport.isNotBlank(),
                    ) { showConnectionDetails.value = true }
                    .testTag("source_connection_status"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
