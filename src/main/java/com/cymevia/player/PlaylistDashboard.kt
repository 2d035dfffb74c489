package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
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
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.WindowInsets
import java.io.BufferedReader
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.ExperimentalFoundationApi

internal val dashGold = Color(0xFFFFC64D)
private val dashBlack = Color(0xFF08080C)
private val dashPanel = Color(0xF01A1717)
internal val dashMuted = Color(0xFFCDCAD0)
private val dashSoft = Color(0xFF2E2A26)

@Composable
private fun compactPlaylistScreen(): Boolean = true

@Composable
internal fun DashboardButton(label: String, enabled: Boolean=true, accent: Boolean = false, modifier: Modifier = Modifier, onClick:()->Unit) = CompactAction(label, modifier, enabled, accent, null, onClick)

fun loadSavedSources(raw:String):List<SavedSource> = try {
    val a=JSONArray(raw)
    buildList { for(i in 0 until a.length()){
        val o=a.getJSONObject(i)
            val id = o.optString("id").takeIf { value -> runCatching { UUID.fromString(value) }.isSuccess } ?: UUID.nameUUIDFromBytes((o.optString("url")+"|"+i).toByteArray(Charsets.UTF_8)).toString()
            add(SavedSource(o.optString("name"),o.optString("mode","M3U URL"),o.optString("url"),id,o.optString("localText"),o.optString("panelId"),o.optBoolean("protected")))
    }}
} catch(_:Throwable){emptyList()}

fun saveSources(context:Context,values:List<SavedSource>){
    val a=JSONArray(); values.forEach{s->a.put(JSONObject().put("name",s.name).put("mode",s.mode).put("url",s.url).put("id",s.id).put("localText",s.localText).put("panelId",s.panelId).put("protected",s.isProtected))}
    context.getSharedPreferences("world4k",0).edit().putString("saved_sources_v2",a.toString()).apply()
}

fun shortKey(seed:String,prefix:String,groups:Int=3):String { val s=seed.replace("-","").uppercase().ifBlank{UUID.randomUUID().toString().replace("-","").uppercase()}; return prefix+"-"+(0 until groups).map{i->s.substring((i*4).coerceAtMost((s.length-4).coerceAtLeast(0)),(i*4+4).coerceAtMost(s.length)).padEnd(4,'0')}.joinToString("-") }

fun rollingOtp(seed:String,nowMs:Long):String = (kotlin.math.abs("$seed:${nowMs/600_000L}".hashCode())%1_000_000).toString().padStart(6,'0')

data class PlaylistMenuAction(val icon: ImageVector, val label: String, val onClick: () -> Unit, val enabled: Boolean = true)

/**
 * The pane and folder callbacks default to no-ops, so callers that lack these features can leave
 * them out.
 */
data class PlaylistDashboardState(val enabled: Boolean, val status: String, val sourceUrl: String, val username: String, val password: String, val m3uUrl: String, val m3uContent: String, val m3uFileName: String, val onCheck: () -> Unit, val onLoadXtream: () -> Unit, val onLoadM3u: () -> Unit, val onLoadFile: () -> Unit, val onChooseFile: () -> Unit, val onIptvPlaylistPaneChange: (IptvPlaylistPane) -> Unit = {}, val onViewFolders: () -> Unit = {}, val onEditFolders: () -> Unit = {}, val onSetDefaultFolders: () -> Unit = {})

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DashboardInput(value: String, onValue: (String) -> Unit, label: String, modifier: Modifier = Modifier, password: Boolean = false) {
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
            onValueChange = onValue,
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
        onValueChange = onValue,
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

/** Playlist kinds of the source panes: Xtream Codes, M3U URL and Local M3U File. */
enum class PlaylistFileSource { XTREAM, M3U, M3U_FILE }

/** The panes of the IPTV playlist screen: the source panes and the folder pane. */
enum class IptvPlaylistPane { SOURCES, FOLDERS }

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

@Composable
private fun DashboardPanel(
    s: String,
    modifier: Modifier = Modifier,
    scroll: Boolean = true,
    trailing: (@Composable ColumnScope.() -> Unit) = {},
    content: (@Composable ColumnScope.() -> Unit)
) {
    // Compact screens use about half the padding and spacing.
    val compact = compactPlaylistScreen()
    Column(
        modifier = modifier
            .border(1.dp, dashGold.copy(alpha = 0.82f), RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(Color(0xef261c12), dashPanel, dashBlack)), RoundedCornerShape(12.dp))
            .padding(if (compact) 6.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The panel title is passed through tr.
        Text(
            text = tr(s), color = dashGold, fontWeight = FontWeight.Bold,
            style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
        )
        HorizontalDivider(thickness = 1.dp, color = dashGold.copy(alpha = 0.35f))
        // Weight 1f gives this column whatever height is left after the title, divider and
        // trailing content, so those stay fixed while only this area scrolls. With scroll false,
        // the content gets that same bounded height but cannot scroll.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp),
            horizontalAlignment = Alignment.Start
        ) { content() }
        // Trailing content is placed after the weighted area, so it stays pinned to the bottom of
        // the panel.
        trailing()
    }
}

@Composable
private fun InfoMiniCard(s: String, value: String, modifier: Modifier = Modifier) {
    val compact = compactPlaylistScreen()
    Column(
        modifier = modifier
            .border(1.dp, Color(0xff6b572d), RoundedCornerShape(9.dp))
            .background(dashSoft, RoundedCornerShape(9.dp))
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (compact) 4.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the label is passed through tr. The value is shown exactly as given.
        Text(tr(s), color = dashGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        // Long values are cut to two lines with an ellipsis, which keeps card heights bounded.
        Text(
            text = value,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Compact row for one saved source. The border and fill follow focus or selection, while the check
 * box follows active or selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlaylistMiniCard(
    source: SavedSource,
    selected: Boolean,
    active: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onFocus: () -> Unit,
    onDown: () -> Unit,
    focusRequester: FocusRequester,
) {
    var focused by remember { mutableStateOf(false) }
    // Being active alone does not highlight the row. It only fills the check box and adds the
    // "Active" label.
    val highlighted = focused || selected
    // Padding comes last so it sits inside the drawn border and fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties { down = focusRequester }
            .onPreviewKeyEvent {
                // Returning true consumes the Down press, so the move is left to onDown and the
                // default down traversal does not run for it. The KeyUp is not consumed.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                    onDown()
                    true
                } else false
            }
            .onFocusChanged {
                // Tracked locally only to drive the highlight. onFocus runs on gaining focus,
                // never on losing it.
                focused = it.isFocused
                if (it.isFocused) onFocus()
            }
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .border(
                width = if (highlighted) 2.dp else 1.dp,
                color = if (highlighted) dashGold else Color(0xFF6C582D),
                shape = RoundedCornerShape(10.dp),
            )
            .background(if (highlighted) Color(0xFF62420F) else dashSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Takes the leftover width so the 18dp box keeps its size and long names ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                source.name,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    append(tr(source.mode))
                    // Active wins over selected, so at most one status label is appended.
                    when {
                        active -> append(" · ${tr("Active")}")
                        selected -> append(" · ${tr("Selected")}")
                    }
                },
                style = MaterialTheme.typography.labelSmall,
                color = dashGold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(1.dp, Color.White, RoundedCornerShape(4.dp))
                .background(
                    if (active || selected) dashGold else Color.Transparent,
                    RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Check mark for the active or selected playlist
            if (active || selected) {
                Text(
                    "✓",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** One line for a saved source in the list: its name and its mode. */
internal fun sourceSummary(s: SavedSource): String = "${s.name} · ${s.mode}"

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
    val compact = compactPlaylistScreen()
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
    val testedState = remember { mutableIntStateOf(0) }
    var tested by testedState
    val testMsgState = remember { mutableStateOf("") }
    var testMsg by testMsgState
    val showConnectionReportState = remember { mutableStateOf(false) }
    var showConnectionReport by showConnectionReportState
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
    val testingState = remember { mutableStateOf(false) }
    var testing by testingState
    val submissionPendingState = remember { mutableStateOf(false) }
    var submissionPending by submissionPendingState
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
    val contextIndexState = remember { mutableIntStateOf(-1) }
    var contextIndex by contextIndexState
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
    val localLauncher = androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> if (uri != null) { runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { readBoundedPlaylistText(it) } }.onSuccess { text -> localText = text; tested = text?.lineSequence()?.count { it.trim().startsWith("#EXTINF", true) } ?: 0; testMsg = if (tested > 0) "Local playlist selected: $tested entries" else "No M3U channel entries detected" }.onFailure { testMsg = "Cannot open selected file: ${it.javaClass.simpleName}" } } }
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
                // Compact screens take the form and the list from their own pieces: the form with
                // Test Connection and Save & Load, the list with All / Clear / Apply / Edit.
                if (compact) {
                    DashboardPanel(if (keyboardVisible) "Add source • Editing" else "Add source", Modifier.weight(1f).fillMaxHeight()) {
                        DashboardPanelContent(keyboardVisible, nameFocus, localLauncher, loading, testConnectionFocus, scope, onTestResult, saveLoadFocus, managedSourceMsg, context, onApplySources, tv, testingState, submissionPendingState, modeState, localTextState, testedState, testMsgState, serverState, usernameState, passwordState, savedSourcesState, editingIndexState, nameState, selectedSourceState, checkedIdsState, status, activeCount, showConnectionReportState)(this)
                    }
                    DashboardPanel("${savedSources.size} saved • ${checkedIds.size} selected", Modifier.weight(1f).fillMaxHeight(), false, { PlaylistActionRow(loading, loadSourceFocus, onApplySources, editSourceFocus, managedSourceMsg, scope, dashboardScroll, savedSourcesState, checkedIdsState, testingState, submissionPendingState, testMsgState, selectedSourceState, editingIndexState, nameState, serverState, usernameState, passwordState, modeState, localTextState, nameFocus) }) {
                        SourceListContent(loading, savedSourcesState, checkedIdsState, selectedSourceState, contextIndexState)
                    }
                } else {
                // Left: add/edit source form
                DashboardPanel(if (keyboardVisible) "Add source • Editing" else "Add source", Modifier.weight(1f).fillMaxHeight(), trailing = {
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
                        listOf("M3U URL","Local M3U File","Xtream Codes").forEach { m -> DashboardButton(tr(m), accent = mode==m) { if (editingIndex < 0) { mode = m; localText = null; tested = 0; testMsg = "" } } }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { DashboardButton(if(editingIndex<0) tr("Save") else tr("Update"), accent = true, modifier = Modifier.focusRequester(saveLoadFocus), onClick = { submissionPending = true; applyChecked(onApplySources, savedSourcesState, checkedIdsState) }); if(editingIndex >= 0) DashboardButton(tr("Cancel"), onClick = { editingIndex = -1; name = ""; server = ""; username = ""; password = ""; mode = "M3U URL"; localText = null; testMsg = "" }); DashboardButton(tr("Connection details"), onClick = { showConnectionReport = true }) }
                }) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The M3U URL mode uses server as the playlist URL. Xtream uses server,
                        // username and password. Local M3U keeps the file text in localText
                        // instead.
                        Box { if (mode == "M3U URL") DashboardInput(server, { server = it }, modifier = Modifier.fillMaxWidth(), label = tr("Playlist URL"))
                        else if (mode == "Local M3U File") { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { DashboardButton(tr("Choose file"), accent = true, onClick = { localLauncher.launch(arrayOf("audio/x-mpegurl","audio/mpegurl","application/vnd.apple.mpegurl","text/plain","*/*")) }); Spacer(Modifier.size(8.dp)); Text(if (tested == 0) tr("No file selected") else "${tr("Local playlist selected")}: $tested ${tr("channels")}", color = dashMuted) } }
                        else { DashboardInput(server,{server=it},modifier=Modifier.fillMaxWidth(),label=tr("Server")); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DashboardInput(username,{username=it},modifier=Modifier.weight(1f),label=tr("Username")); DashboardInput(password,{password=it},modifier=Modifier.weight(1f),label=tr("Password")) } } }
                        DashboardInput(name, { name = it }, modifier = Modifier.fillMaxWidth().focusRequester(nameFocus), label = tr("Source name"))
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
                            DashboardButton(if (sel.isProtected) tr("Liked Channels") else sel.name, accent = true, modifier = Modifier.weight(1f).testTag("source_confirm_load").focusRequester(loadSourceFocus), onClick = { submissionPending = true; applyChecked(onApplySources, savedSourcesState, checkedIdsState) })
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
                                CompactAction(sourceSummary(item), Modifier.weight(1f).height(48.dp), selected = selected) { selectedSource = index }
                                // Opens the action dialog for this source
                                DashboardButton("\u22ee", onClick = { contextIndex = index })
                            }
                        } }
                    }
                }
                }
            } }
        } }
    }
}

private fun getMode(state: MutableState<String>) = state.value

private fun getPlaylistName(state: MutableState<String>) = state.value

private fun getUrl(state: MutableState<String>) = state.value

private fun getUsername(state: MutableState<String>) = state.value

private fun getPassword(state: MutableState<String>) = state.value

private fun getLocalText(state: MutableState<String?>) = state.value

private fun getFormTab(state: MutableIntState) = state.intValue

private fun getMessage(state: MutableState<String>) = state.value

private fun isVisible(state: MutableState<Boolean>) = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPending(state: MutableState<Boolean>) = state.value

private fun setPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSources(state: MutableState<List<SavedSource>>) = state.value

private fun getCheckedIds(state: MutableState<Set<String>>) = state.value

private fun getSelectedIndex(state: MutableIntState) = state.intValue

private fun getEditIndex(state: MutableIntState) = state.intValue

private fun getFocusIndex(state: MutableIntState) = state.intValue

private fun setMode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUsername(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLocalText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setEditIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setFormTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSources(state: MutableState<List<SavedSource>>, value: List<SavedSource>) {
    state.value = value
}

private fun setCheckedIds(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal fun applyChecked(
    onChecked: (List<SavedSource>) -> Unit,
    sources: MutableState<List<SavedSource>>,
    checkedIds: MutableState<Set<String>>
) {
    // Only sources that are still in the list and checked are passed on.
    val ids = getCheckedIds(checkedIds)
    val active = getSources(sources).filter { it.id in ids }
    onChecked(active)
}

internal fun editSource(
    fallbackMessage: String,
    scope: CoroutineScope,
    sources: MutableState<List<SavedSource>>,
    message: MutableState<String>,
    selectedIndex: MutableIntState,
    editIndex: MutableIntState,
    name: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    localText: MutableState<String?>,
    scroll: ScrollState,
    nameFocus: FocusRequester,
    index: Int
) {
    val s = getSources(sources).getOrNull(index)
    // Sources with a panel id or the protected flag are never loaded into the form. An index out
    // of range changes nothing.
    if (s != null && (!s.panelId.isNullOrEmpty() || s.isProtected)) {
        setMessage(message, fallbackMessage)
        return
    }
    if (s == null) return
    setSelectedIndex(selectedIndex, index)
    setEditIndex(editIndex, index)
    setName(name, s.name)
    setUrl(url, s.url)
    // Credentials are not carried into the edit form.
    setUsername(username, "")
    setPassword(password, "")
    // Anything other than a local file is edited as a plain M3U URL.
    setMode(mode, if (s.mode == "Local M3U File") s.mode else "M3U URL")
    setLocalText(localText, s.localText)
    setMessage(message, "Editing ${s.name}: change name or URL, then Save & Load")
    // Scroll to the top first so the name field is on screen. If the requester is not attached,
    // requestFocus throws, and that is ignored here.
    scope.launch {
        scroll.animateScrollTo(0)
        try {
            nameFocus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }
}

internal fun computedUrl(
    mode: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>
): String {
    if (getMode(mode) == "M3U URL") return normalizePlaylistUrl(getUrl(url))
    if (getMode(mode) == "Local M3U File") return ""
    val host = getUrl(url).trim().trimEnd('/')
    if (host.isBlank() || getUsername(username).isBlank() || getPassword(password).isBlank()) return ""
    val encodedUser = URLEncoder.encode(getUsername(username), "UTF-8")
    val encodedPass = URLEncoder.encode(getPassword(password), "UTF-8")
    return "$host/get.php?username=$encodedUser&password=$encodedPass&type=m3u_plus&output=ts"
}

internal fun recordAndLoad(
    blocked: Boolean,
    fallbackMessage: String,
    context: Context,
    loadAfterSave: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    mode: MutableState<String>,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    localText: MutableState<String?>,
    message: MutableState<String>,
    sources: MutableState<List<SavedSource>>,
    editIndex: MutableIntState,
    playlistName: MutableState<String>,
    selectedIndex: MutableIntState,
    checkedIds: MutableState<Set<String>>,
    formTab: MutableIntState,
    onChecked: (List<SavedSource>) -> Unit,
    saveLoadFocus: FocusRequester
) {
    // Repeated taps are ignored while a save or load is still running.
    if (blocked || isBusy(busy) || isPending(pending)) return
    val chosenUrl = computedUrl(mode, url, username, password)
    // Local files need content; every other mode needs an http or https URL.
    if (getMode(mode) == "Local M3U File") {
        if (getLocalText(localText).isNullOrBlank()) {
            setMessage(message, "Select a local M3U file first")
            return
        }
    } else {
        if (!chosenUrl.startsWith("http://", ignoreCase = true) &&
            !chosenUrl.startsWith("https://", ignoreCase = true)
        ) {
            setMessage(message, "Enter a valid HTTP or HTTPS host / playlist URL")
            return
        }
    }
    // The row being edited wins. Otherwise the first source with the same URL is reused. Local
    // files have a blank URL, so they only match when edited.
    val targetSource = getSources(sources).getOrNull(getEditIndex(editIndex))
        ?: getSources(sources).firstOrNull { chosenUrl.isNotBlank() && it.url == chosenUrl }
    if (targetSource != null && (!targetSource.panelId.isNullOrEmpty() || targetSource.isProtected)) {
        setMessage(message, fallbackMessage)
        return
    }
    // The default name counts the current list, so with 3 sources it is "Playlist 4", even when an
    // existing row is replaced.
    val fallback = playlistName.let { getPlaylistName(it) }.ifBlank {
        "Playlist ${getSources(sources).size + 1}"
    }
    val edited = SavedSource(
        fallback, 
        getMode(mode), 
        chosenUrl, 
        id = targetSource?.id ?: UUID.randomUUID().toString(),
        // Only local sources carry their M3U text.
        localText = if (getMode(mode) == "Local M3U File") (getLocalText(localText) ?: "") else ""
    )
    if (getEditIndex(editIndex) >= 0) {
        setSources(sources, getSources(sources).toMutableList().also { it[getEditIndex(editIndex)] = edited })
        setSelectedIndex(selectedIndex, getEditIndex(editIndex))
        setEditIndex(editIndex, -1)
    } else {
        val existing = if (chosenUrl.isNotBlank()) getSources(sources).firstOrNull { it.url == chosenUrl } else null
        if (existing != null) {
            val existingIndex = getSources(sources).indexOfFirst { it.url == chosenUrl }
            // The first source with this URL is replaced and becomes selected.
            setSources(sources, getSources(sources).mapIndexed { i, it -> if (i == existingIndex) edited else it })
            setSelectedIndex(selectedIndex, existingIndex)
        } else {
            setSources(sources, getSources(sources) + edited)
            // This reads the list again after the append, so lastIndex is the new entry.
            setSelectedIndex(selectedIndex, getSources(sources).lastIndex)
        }
    }
    // The list is persisted before the form is cleared.
    saveSources(context, getSources(sources))
    // The saved id is checked so that it is part of the load that follows.
    setCheckedIds(checkedIds, getCheckedIds(checkedIds) + edited.id)
    setName(playlistName, "")
    setUrl(url, "")
    setUsername(username, "")
    setPassword(password, "")
    setLocalText(localText, null)
    setFormTab(formTab, 0)
    setEditIndex(editIndex, -1)
    val willLoad = loadAfterSave
    // Pending is set before the checked sources are handed on, so the guard above blocks a second
    // save.
    setPending(pending, true)
    applyChecked(onChecked, sources, checkedIds)
    setMessage(message, "Saved ${edited.name}. Loading selected playlists…")
    if (willLoad) {
        scope.launch {
            // Waiting one frame lets the cleared form recompose before focus is requested. A focus
            // failure is swallowed.
            withFrameNanos { }
            runCatching { saveLoadFocus.requestFocus() }
        }
    }
}

@Composable
fun SourceSelectionList(
    sources: List<SavedSource>,
    checkedIds: Set<String>,
    loading: Boolean,
    modifier: Modifier = Modifier,
    onToggle: (Int) -> Unit,
    onOpenActions: (Int) -> Unit
) {
    LazyColumn(
        modifier = modifier.testTag("source_list"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // With no sources, only this hint row is shown.
        if (sources.isEmpty()) {
            item {
                Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("Add your first source using the fields above.", color = dashMuted, fontSize = 16.sp)
                }
            }
        }
        // Keying by id lets each row's remembered focus state follow its source when the list
        // reorders. Ids must be unique, because Compose rejects duplicate keys in one list.
        itemsIndexed(
            items = sources,
            key = { _, source -> source.id }
        ) { index, _ ->
            // Checked state is looked up by id, but the callbacks report the row's index in the
            // current sources list.
            SourceSelectionItemContent(sources, checkedIds, loading, onToggle, onOpenActions)(this, index)
        }
    }
}
