/*
 * Turns a JSON update manifest into a release for one channel and offers it in a dialog, which
 * either opens a store page or downloads, verifies and installs a package file. The manifest is
 * parsed by parseUpdateRelease, and the World4KUpdateRelease it returns drives
 * World4KUpdateDialog. In the dialog, setting working starts the download effect, ready switches
 * the button to install, and failure holds a code that is turned into localized text.
 * updateReleaseContent draws a similar offer from values passed in, leaving all state to its
 * caller.
 */
package com.cymevia.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * A malformed raw string still throws from the JSONObject constructor; every other rejection
 * returns null.
 */
internal fun parseUpdateRelease(raw: String, packageName: String, installedCode: Long, channel: String): World4KUpdateRelease? {
    val item = JSONObject(raw).optJSONObject(channel) ?: return null
    val code = item.optLong("versionCode", 0L)
    // A missing versionCode reads as 0, so installedCode 41 rejects both a 0 and a 41, while 42
    // passes; the package name must also match exactly.
    if (code <= installedCode || item.optString("packageName") != packageName) return null
    val address = item.optString("url")
    // The URI constructor throws on malformed text, and runCatching turns that into a null
    // release.
    val uri = runCatching { URI(address) }.getOrNull() ?: return null
    // The address is accepted only if it uses https, has a host and carries no user info.
    if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return null
    val hash = item.optString("sha256").lowercase()
    // After lowercasing, the apk channel needs exactly 64 hex digits, so an uppercase digest
    // passes; other channels do not check the hash.
    if (channel == "apk" && !Regex("[a-f0-9]{64}").matches(hash)) return null
    // A play release must point at play.google.com with an id query parameter equal to
    // packageName, read through the Android Uri parser.
    if (channel == "play" && (uri.host != "play.google.com" || Uri.parse(address).getQueryParameter("id") != packageName)) return null
    val localized = item.optJSONObject("notes_i18n")
    // Maps each language key to its note, and stays empty when notes_i18n is absent.
    val notes = buildMap {
        localized?.keys()?.asSequence()?.forEach { put(it, localized.optString(it)) }
    }
    return World4KUpdateRelease(channel, item.optString("versionName", code.toString()), code, address, item.optString("notes"), false, packageName, hash, notes)
}

@Composable
internal fun World4KUpdateDialog(release: World4KUpdateRelease, onUpdate: () -> Unit, onLater: () -> Unit) {
    val context = LocalContext.current
    val language = appLanguageCode(LocalAppLanguage.current)
    val download = remember { World4KUpdateDownload(context) }
    val installScope = rememberCoroutineScope()
    // These values are keyed on release, so showing another release resets them; download is
    // remembered once for the whole composition.
    var working by remember(release) { mutableStateOf(false) }
    var installing by remember(release) { mutableStateOf(false) }
    var ready by remember(release) { mutableStateOf(false) }
    var percent by remember(release) { mutableIntStateOf(0) }
    var failure by remember(release) { mutableStateOf("") }
    var permission by remember(release) { mutableStateOf(false) }
    // Keyed on working: setting it true starts the fetch, and the finally block sets it false
    // again, which relaunches the effect and returns at once.
    LaunchedEffect(working) {
        if (!working) return@LaunchedEffect
        try {
            withContext(Dispatchers.IO) { download.fetch(release) { percent = it } }
            ready = true
        } catch (e: CancellationException) {
            // Rethrowing lets a cancelled download, for example one stopped when the dialog leaves
            // composition, end quietly without showing an error.
            throw e
        } catch (e: Exception) {
            failure = updateFailureCode(e)
        } finally {
            working = false
        }
    }
    HomeInfoDialog(ht("New update"), onLater, ht("Later")) {
        Text("${ht("Version")} ${release.versionName}", color = Color.White, fontSize = 13.sp)
        // Falls back to the plain notes when there is no entry for the current language.
        val localizedNotes = release.localizedNotes[language] ?: release.notes
        if (localizedNotes.isNotBlank()) Text(localizedNotes, color = Color.LightGray, fontSize = 11.sp)
        if (working) {
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("${ht("Downloading")} $percent%", color = Color.White)
        }
        if (failure.isNotEmpty()) Text(updateFailureText(language, failure), color = Color.White, fontSize = 12.sp)
        if (permission) Text(updatePermissionText(language), color = Color.White, fontSize = 12.sp)
        CompactAction(ht(if (ready) "Install update" else "Download"), Modifier.fillMaxWidth(), !working && !installing) {
            // Each click clears the previous error and permission message before trying again.
            failure = ""
            permission = false
            if (release.channel == "play") {
                try {
                    // onUpdate runs only if startActivity returns; a failure to open the link
                    // stays in the dialog as a failure code.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
                    onUpdate()
                } catch (e: Exception) {
                    failure = updateFailureCode(e)
                }
            } else if (ready) {
                installing = true
                installScope.launch {
                    try {
                        withContext(Dispatchers.IO) { download.verify(release) }
                        // A false result from install is shown as a permission message, and the
                        // dialog stays open.
                        permission = !download.install(release)
                        if (!permission) onUpdate()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failure = updateFailureCode(e)
                        // Permission and installer failures keep the downloaded file for a retry
                        if (failure !in setOf("PERMISSION", "INSTALLER")) ready = false
                    } finally {
                        installing = false
                    }
                }
            } else working = true
        }
    }
}

/**
 * The body of an update offer: version, notes, the steps still to run, download progress (0..1),
 * then content and the actions. Install (or Download before the file is ready) stays disabled while
 * a check, download or install runs; a mandatory release offers no Later, which hands back the
 * release it postpones.
 */
@Composable
fun updateReleaseContent(
    checkingUpdate: Boolean,
    downloading: Boolean,
    installing: Boolean,
    ready: Boolean,
    version: String,
    notes: String,
    mandatory: Boolean,
    progress: Float,
    steps: List<*>,
    release: World4KUpdateRelease,
    onInstall: () -> Unit,
    onLater: (Any?) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Draws the offer without holding any state of its own, so the caller decides every flag and
    // the progress value.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${ht("Version")} $version", color = Color.White, fontSize = 13.sp)
        if (notes.isNotBlank()) Text(notes, color = Color.LightGray, fontSize = 11.sp)
        if (checkingUpdate) Text(ht("Checking"), color = Color.White, fontSize = 12.sp)
        // Null steps are skipped, and each remaining step is shown through its string form.
        steps.filterNotNull().forEach { Text("• $it", color = Color.LightGray, fontSize = 11.sp) }
        if (downloading) {
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            // The value is clamped and then truncated, so 0.456 shows 45% and 1.3 shows 100%.
            Text("${ht("Downloading")} ${(progress.coerceIn(0f, 1f) * 100).toInt()}%", color = Color.White)
        }
        content()
        CompactAction(ht(if (ready) "Install update" else "Download"), Modifier.fillMaxWidth(), !checkingUpdate && !downloading && !installing, onClick = onInstall)
        if (!mandatory) CompactAction(ht("Later"), Modifier.fillMaxWidth(), !installing) { onLater(release) }
    }
}
