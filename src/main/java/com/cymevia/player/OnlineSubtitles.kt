/*
 * Searches a device backend for subtitles and lets the user pick one. The dialog keeps its query,
 * results, message and busy flag in remembered Compose state. It launches two suspend helpers in a
 * composition-bound scope and passes them the MutableState objects, so the helpers write results
 * or errors back into the dialog. Each helper runs the backend call on the IO dispatcher and
 * clears busy in its finally block, which makes the buttons usable again. Backend error codes
 * become localized strings through dialogError, and exceptions fall back to a generic error.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Search dialog for online subtitles: the query (the title at first) is searched through the
 * device backend; choosing a result downloads and parses it, hands the cues to [onSelect] and
 * closes. Errors show in the dialog.
 */
@Composable
internal fun OnlineSubtitlesDialog(initialQuery: String, onSelect: (List<OnlineCue>) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so coroutines launched for a search or download are
    // cancelled when the dialog leaves it.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf(initialQuery) }
    // Results, message and busy stay as MutableState objects rather than delegated properties,
    // because the suspend helpers below receive and write them directly.
    val results = remember { mutableStateOf<List<OnlineSubtitleChoice>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    PhysicalPlayerDensity {
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(
                Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(24.dp)
                    .background(PlayerPanelBackground, RoundedCornerShape(12.dp))
                    .border(1.dp, PlayerPanelGold, RoundedCornerShape(12.dp))
                    .padding(12.dp).testTag("online_subtitles"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Online Subtitles", color = PlayerPanelGold, fontSize = 20.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DashboardInput(query, { query = it }, tr("Search"), Modifier.weight(1f))
                    SourcePanelButton(tr("Search"), false, Modifier.width(100.dp).testTag("online_subtitles_search")) {
                        // Search and download share this one busy flag. It is set before launch,
                        // so a second tap on either kind of button is ignored until the running
                        // request finishes.
                        if (!busy.value) {
                            busy.value = true
                            message.value = ""
                            // The query is trimmed but never checked here, so a blank query still
                            // reaches the backend; dialogError has a message for a query_too_short
                            // reply.
                            scope.launch { searchOnlineSubtitles(context, query.trim(), results, message, busy) }
                        }
                    }
                }
                if (busy.value) Text(tr("Loading…"), color = Color.LightGray, fontSize = 13.sp)
                // The message holds either the literal "No items" or a string already resolved by
                // dialogError, and tr is applied to both.
                if (message.value.isNotBlank()) Text(tr(message.value), color = Color.White, fontSize = 13.sp)
                // weight with fill = false lets a short list take only its own height while a long
                // list scrolls instead of pushing the Close button off the panel.
                LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    itemsIndexed(results.value) { index, choice ->
                        SourcePanelButton(listOf(choice.name, choice.language).filter(String::isNotBlank).joinToString(" · "), false,
                            Modifier.fillMaxWidth().testTag("online_subtitle_$index")) {
                            if (!busy.value) {
                                busy.value = true
                                message.value = ""
                                scope.launch { downloadOnlineSubtitles(context, choice, onSelect, onDismiss, message, busy) }
                            }
                        }
                    }
                }
                SourcePanelButton(tr("Close"), false, Modifier.fillMaxWidth(), onDismiss)
            }
        }
    }
}

/** Results come as {"results": [{"ticket", "name", "language"}, ...]}. */
private suspend fun searchOnlineSubtitles(context: Context, query: String, results: MutableState<List<OnlineSubtitleChoice>>, message: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val result = withContext(Dispatchers.IO) {
            World4KDeviceApi.onlineSubtitles(context, "search", JSONObject().put("query", query))
        }
        // On a failed call the earlier results stay listed and only the message changes.
        if (!result.success) {
            message.value = dialogError(context, result.message)
            return
        }
        // A missing results array or ticket field throws and lands in the catch, while name and
        // language default to empty strings.
        val found = JSONObject(result.json).getJSONArray("results")
        results.value = (0 until found.length()).map { index ->
            found.getJSONObject(index).let { OnlineSubtitleChoice(it.getString("ticket"), it.optString("name"), it.optString("language")) }
        }
        if (results.value.isEmpty()) message.value = "No items"
    } catch (_: Exception) {
        message.value = dialogError(context, "")
    } finally {
        // Running in finally, this clears busy on the early returns above as well as on success
        // and on exceptions.
        busy.value = false
    }
}

private suspend fun downloadOnlineSubtitles(context: Context, item: OnlineSubtitleChoice, onSelect: (List<OnlineCue>) -> Unit, onDismiss: () -> Unit, message: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val result = withContext(Dispatchers.IO) {
            World4KDeviceApi.onlineSubtitles(context, "download", JSONObject().put("ticket", item.ticket))
        }
        if (!result.success) {
            message.value = dialogError(context, result.message)
            return
        }
        // The srt field is required, and the parsing runs on the Default dispatcher rather than
        // the main thread.
        val cues = withContext(Dispatchers.Default) {
            OnlineSubtitleCore.parse(JSONObject(result.json).getString("srt"))
        }
        // The cues are delivered before the dialog closes, and on any failure neither callback
        // runs, so the dialog stays open with an error.
        onSelect(cues)
        onDismiss()
    } catch (_: Exception) {
        message.value = dialogError(context, "")
    } finally {
        busy.value = false
    }
}

/**
 * An unrecognised code, including the empty string passed from the catch blocks, maps to the
 * generic error string.
 */
private fun dialogError(context: Context, apiMessage: String): String = when (apiMessage) {
    "login_required" -> context.getString(R.string.authentication_required)
    "account_pending" -> context.getString(R.string.account_pending_message)
    "account_rejected" -> context.getString(R.string.account_rejected_message)
    "download_quota_exceeded" -> context.getString(R.string.online_subtitles_quota_exceeded)
    "provider_unavailable" -> context.getString(R.string.online_subtitles_unavailable)
    "rate_limited" -> context.getString(R.string.online_subtitles_rate_limited)
    "query_too_short" -> context.getString(R.string.online_subtitles_query_too_short)
    else -> context.getString(R.string.world4k_error)
}
