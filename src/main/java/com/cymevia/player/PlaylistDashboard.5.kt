package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.Box
import java.io.BufferedReader

internal val dashGold = Color(0xFFFFC64D)
private val dashPanel = Color(0xF01A1717)
internal val dashMuted = Color(0xFFCDCAD0)

@Composable
fun RealPlaylistDashboard(
    activeUrl: String,
    activeCount: Int,
    loading: Boolean,
    status: String,
    onLoadUrl: (String) -> Unit,
    onApplySources: (List<SavedSource>) -> Unit,
    onSaveLocalM3u: (String) -> Unit,
    onTestResult: (String) -> Unit,
    onBack: () -> Unit,
    onDeviceInfo: () -> Unit = {}
) {
    val tv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val context = LocalContext.current
    compactPlaylistScreen()
    val prefs = remember { context.getSharedPreferences("world4k", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val modeState = remember { mutableStateOf("M3U URL") }
    var mode by modeState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val serverState = remember { mutableStateOf("") }
    var server by serverState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val localTextState = remember { mutableStateOf<String?>(null) }
    var localText by localTextState
    // Number of #EXTINF entries in the chosen local file; 0 means no file, or no entries found.
    var tested by remember { mutableIntStateOf(0) }
    val testMsgState = remember { mutableStateOf("") }
    var testMsg by testMsgState
    var showConnectionReport by remember { mutableStateOf(false) }
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    if (showConnectionReport) {
        // Any failure looking up the package version is shown as "unknown" rather than breaking
        // the dialog.
        val pkg = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrDefault("unknown")
        val report = buildString {
            appendLine("App version: $pkg")
            appendLine("Android: ${Build.VERSION.RELEASE}")
            append(PlaylistConnectionDiagnostics.lastReport)
        }
        CompactAppDialog(designHeight = 260f, onDismissRequest = { showConnectionReport = false }) {
            Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(max = LocalDialogHeight.current).background(dashPanel, RoundedCornerShape(10.dp)).border(1.dp, dashGold, RoundedCornerShape(10.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Connection details", color = dashGold, fontWeight = FontWeight.Bold)
                // weight(fill = false) lets a long report scroll inside the dialog's maximum
                // height while the buttons below stay on screen.
                Text(report, color = dashMuted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).testTag("source_connection_report"))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DashboardButton("Copy report", modifier = Modifier.weight(1f)) { clipboard.setText(androidx.compose.ui.text.AnnotatedString(report)) }
                    DashboardButton("Close", modifier = Modifier.weight(1f), onClick = { showConnectionReport = false })
                }
            }
        }
    }
    var testing by remember { mutableStateOf(false) }
    var submissionPending by remember { mutableStateOf(false) }
    // The screen is kept awake while a load, a test or a submitted change is in progress.
    ContentLoadingScreenAwake(loading || testing || submissionPending)
    val saveLoadFocus = remember { FocusRequester() }
    val testConnectionFocus = remember { FocusRequester() }
    // This runs whenever loading, status or the pending flag changes. Once a submit is pending and
    // loading is false, the flag is cleared and the final status is copied into testMsg so it
    // stays visible.
    LaunchedEffect(loading, status, submissionPending) {
        if (!loading && submissionPending) {
            submissionPending = false
            testMsg = status
        }
    }
    val managedSourceMsg = tr("Manage this playlist on the website")
    // The stored list is read once. The listener below replaces it whenever "saved_sources_v2" is
    // written, including by saveSources from this screen. A missing or null value falls back to an
    // empty JSON array.
    val savedSourcesState = remember {
        mutableStateOf(loadSavedSources(prefs.getString("saved_sources_v2", "[]") ?: "[]"))
    }
    var savedSources by savedSourcesState
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == "saved_sources_v2") savedSources = loadSavedSources(prefs.getString(changedKey, "[]").orEmpty())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Checked source ids: the stored multi-playlist set when that mode is enabled,
    // otherwise the saved sources matching the active URL.
    val checkedIdsState = remember {
        mutableStateOf(
            if (prefs.getBoolean("multi_playlist_enabled_v1", false)) {
                prefs.getStringSet("multi_playlist_ids_v1", emptySet()).orEmpty().toSet()
            } else {
                // This is evaluated only on first composition; a later change of activeUrl does
                // not recompute the checked set.
                savedSources.filter { it.url == activeUrl }.map { it.id }.toSet()
            }
        )
    }
    var checkedIds by checkedIdsState
    // Starts on the source whose URL matches activeUrl. Otherwise it starts on the first source,
    // or -1 when there are none; -1 means nothing is selected and hides the load/edit bar.
    val selectedSourceState = remember { mutableIntStateOf(savedSources.indexOfFirst { it.url == activeUrl }.takeIf { it >= 0 } ?: if (savedSources.isEmpty()) -1 else 0) }
    var selectedSource by selectedSourceState
    val nameFocus = remember { FocusRequester() }
    val loadSourceFocus = remember { FocusRequester() }
    val editSourceFocus = remember { FocusRequester() }
    val dashboardScroll = rememberScrollState()
    val editingIndexState = remember { mutableIntStateOf(-1) }
    var editingIndex by editingIndexState
    var contextIndex by remember { mutableIntStateOf(-1) }
    // Keyed on the list size rather than its contents, so the selection is only re-clamped after
    // sources are added or removed. For example, with 3 sources and selection 2, removing one
    // makes index 2 invalid, and it moves to the active URL's row or 0.
    LaunchedEffect(activeUrl, savedSources.size) {
        if (savedSources.isEmpty()) selectedSource = -1
        else if (selectedSource !in savedSources.indices) selectedSource = savedSources.indexOfFirst { it.url == activeUrl }.takeIf { it >= 0 } ?: 0
    }

    // Lines whose trimmed text starts with "#EXTINF" (any case) are counted as entries. A null
    // stream leaves the text null and the count 0, and any exception is reported only by its class
    // name.
    val localLauncher = androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) { runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use(BufferedReader::readBoundedPlaylistText) }.onSuccess { text -> localText = text; tested = text?.lineSequence()?.count { it.trim().startsWith("#EXTINF", true) } ?: 0; testMsg = if (tested > 0) "Local playlist selected: $tested entries" else "No M3U channel entries detected" }.onFailure { testMsg = "Cannot open selected file: ${it.javaClass.simpleName}" } } }
    // contextIndex is -1 while no action dialog is open. The range check also closes the dialog if
    // the list shrinks underneath it.
    if (contextIndex in savedSources.indices) {
        val item = savedSources[contextIndex]
        // Load selects the row, adds it to the checked set and applies it. Sources with a panelId,
        // or marked protected, are never removed here; the user is shown managedSourceMsg instead.
        // Removing a row above the selection shifts the selection up by one. Removing the last row
        // clamps the selection to the new last index, or to -1 when the list is empty.
        AlertDialog(onDismissRequest = { contextIndex = -1 }, confirmButton = { TextButton({ selectedSource = contextIndex; checkedIds = checkedIds + item.id; applyChecked(onApplySources, savedSourcesState, checkedIdsState); contextIndex = -1 }) { Text(tr("Load")) } }, title = { Text(item.name) }, text = { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is copied before contextIndex is reset, because resetting it to -1 closes
            // this dialog.
            DashboardButton("Edit", modifier = Modifier.fillMaxWidth().testTag("source_action_edit")) { val index = contextIndex; contextIndex = -1; editSource(managedSourceMsg, scope, savedSourcesState, testMsgState, selectedSourceState, editingIndexState, nameState, serverState, usernameState, passwordState, modeState, localTextState, dashboardScroll, nameFocus, index) }
        } }, dismissButton = { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { TextButton({ if (item.panelId.isNotEmpty() || item.isProtected) { testMsg = managedSourceMsg; contextIndex = -1 } else { savedSources = savedSources.filterIndexed { i, _ -> i != contextIndex }; checkedIds = checkedIds - item.id; saveSources(context, savedSources); applyChecked(onApplySources, savedSourcesState, checkedIdsState); selectedSource = when { savedSources.isEmpty() -> -1; selectedSource >= savedSources.size -> savedSources.lastIndex; contextIndex < selectedSource -> selectedSource - 1; else -> selectedSource }; contextIndex = -1 } }) { Text(tr("Remove")) }; TextButton({ contextIndex = -1 }) { Text(tr("Cancel")) } } } )
    }
    // The IME inset is positive only while the soft keyboard is showing. The header row is then
    // hidden to free height for the form.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) { Column(Modifier.fillMaxSize().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) { Column(Modifier.widthIn(max = 1100.dp).fillMaxWidth().fillMaxHeight()) { if (!keyboardVisible) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Sources • Unlimited", color = dashGold, fontSize = 14.sp, lineHeight = 18.sp); Spacer(Modifier.weight(1f)); TutorialHelpButton(); Spacer(Modifier.width(8.dp)); DashboardButton("Device Information", onClick = onDeviceInfo); Spacer(Modifier.width(8.dp)); DashboardButton("Home", onClick = onBack) }; Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { Row(Modifier.weight(1f).fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Left: add/edit source form
                DashboardPanel(if (keyboardVisible) "Add source • Editing" else "Add source", Modifier.weight(1f).fillMaxHeight(), actions = {
                    Text(
                        if (testMsg.isNotBlank() && !loading && !submissionPending) testMsg else status,
                        color = if (testMsg.isNotBlank()) dashGold else dashMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2
                    )
                    // Mode toggle
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Mode changes are ignored while a source is being edited (editingIndex >=
                        // 0), so the edited source keeps its type. Switching mode discards any
                        // chosen local file and its entry count.
                        listOf("M3U URL","M3U","Xtream").forEach { m -> DashboardButton(tr(m), primary = mode==m) { if (editingIndex < 0) { mode = m; localText = null; tested = 0; testMsg = "" } } }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { DashboardButton(if(editingIndex<0) tr("Save") else tr("Update"), primary = true, modifier = Modifier.focusRequester(saveLoadFocus), onClick = { submissionPending = true; applyChecked(onApplySources, savedSourcesState, checkedIdsState) }); if(editingIndex >= 0) DashboardButton(tr("Cancel"), onClick = { editingIndex = -1; name = ""; server = ""; username = ""; password = ""; mode = "M3U URL"; localText = null; testMsg = "" }); DashboardButton(tr("Connection details"), onClick = { showConnectionReport = true }) }
                }) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The M3U URL mode uses server as the playlist URL. Xtream uses server,
                        // username and password. Local M3U keeps the file text in localText
                        // instead.
                        Box { if (mode == "M3U URL") TvKeyboardTextField(server, { server = it }, Modifier.fillMaxWidth(), placeholder = tr("Playlist URL"))
                        else if (mode == "M3U") { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { DashboardButton(tr("Choose file"), primary = true, onClick = { localLauncher.launch(arrayOf("audio/x-mpegurl","audio/mpegurl","application/vnd.apple.mpegurl","text/plain","*/*")) }); Spacer(Modifier.size(8.dp)); Text(if (tested == 0) tr("No file selected") else "${tr("Local playlist selected")}: $tested ${tr("channels")}", color = dashMuted) } }
                        else { TvKeyboardTextField(server,{server=it},Modifier.fillMaxWidth(),placeholder=tr("Server")); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TvKeyboardTextField(username,{username=it},Modifier.weight(1f),placeholder=tr("Username")); TvKeyboardTextField(password,{password=it},Modifier.weight(1f),placeholder=tr("Password")) } } }
                        TvKeyboardTextField(name, { name = it }, Modifier.fillMaxWidth().focusRequester(nameFocus), placeholder = tr("Source name"))
                    }
                }
                // Right: saved sources list
                DashboardPanel("${savedSources.size} saved • ${checkedIds.size} selected", Modifier.weight(1f).fillMaxHeight(), false, {
                    // Bottom bar for selected source
                    if (selectedSource in savedSources.indices) {
                        val sel = savedSources[selectedSource]
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The pending flag is set before the checked set is applied, so the
                            // screen stays awake and stale test messages are hidden until loading
                            // finishes.
                            DashboardButton(if (sel.isProtected) tr("Liked Channels") else sel.name, primary = true, modifier = Modifier.weight(1f).testTag("source_confirm_load").focusRequester(loadSourceFocus), onClick = { submissionPending = true; applyChecked(onApplySources, savedSourcesState, checkedIdsState) })
                            DashboardButton(tr("Edit"), modifier = Modifier.testTag("source_confirm_edit").focusRequester(editSourceFocus), onClick = { editSource(managedSourceMsg, scope, savedSourcesState, testMsgState, selectedSourceState, editingIndexState, nameState, serverState, usernameState, passwordState, modeState, localTextState, dashboardScroll, nameFocus, selectedSource) })
                        }
                    }
                }) {
                    if (savedSources.isEmpty()) Text(tr("No saved sources yet."), color = dashMuted)
                    else {
                        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) { itemsIndexed(savedSources) { index, item ->
                            val selected = index == selectedSource
                            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Ticking a box only changes checkedIds on this screen; nothing is
                                // applied until Save or the load button is pressed.
                                Checkbox(
                                    checked = item.id in checkedIds,
                                    onCheckedChange = { c ->
                                        checkedIds = if (c) checkedIds + item.id else checkedIds - item.id
                                    },
                                )
                                // Tapping the summary only moves the selection; loading is done
                                // from the bar below the list.
                                CompactControlButton(sourceSummary(item), { selectedSource = index }, modifier = Modifier.weight(1f).height(48.dp), active = selected)
                                // Opens the action dialog for this source
                                DashboardButton("\u22ee", onClick = { contextIndex = index })
                            }
                        } }
                    }
                }
            } }
        } }
    }
}
