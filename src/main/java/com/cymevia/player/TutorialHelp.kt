/*
 * Shows a "?" button that opens a dialog with tutorial videos for the current app language, and
 * plays the one the user picks. The dialog fetches a JSON list over HTTP on the IO dispatcher,
 * checks it, and writes three state flags, pending, failed and videos, which decide what the
 * dialog body shows. One ExoPlayer is built for each opening of the dialog, shared by all entries,
 * and released when the dialog leaves composition.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun TutorialHelpButton() {
    var show by remember { mutableStateOf(false) }
    TextButton(onClick = { show = true }) { Text("?") }
    // Closing sets show back to false, which removes the dialog from composition and triggers the
    // player release below.
    if (show) TutorialHelpDialog { show = false }
}

@OptIn(UnstableApi::class)
@Composable
private fun TutorialHelpDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    val code = appLanguageCode(language)
    var videos by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var pending by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // The player is remembered, so it survives recompositions but not a reopening of the dialog.
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { onDispose { player.release() } }
    // Keyed on language code and retry count: a language change or a Retry tap cancels any running
    // fetch and starts a new one.
    LaunchedEffect(code, attempt) {
        // Reset first so the spinner shows and Retry hides while a fetch is running.
        pending = true; failed = false
        val loaded = withContext(Dispatchers.IO) {
            val urlConnection = URL("https://media-service.example/tutorials.json?language=$code").openConnection() as HttpURLConnection
            // Cancellation propagates; any other failure yields null
            try {
                // With redirects off, a 3xx response fails the 200 check below and counts as a
                // failure.
                urlConnection.connectTimeout = 10_000; urlConnection.readTimeout = 12_000; urlConnection.instanceFollowRedirects = false
                require(urlConnection.responseCode == 200)
                val text = urlConnection.inputStream.use { BoundedApiResponse.read(it, 12_000) }
                val json = JSONArray(text)
                // A list with more than two entries is rejected as a whole; it is not cut short.
                require(json.length() <= 2)
                List(json.length()) { index ->
                    val item = json.getJSONObject(index)
                    val path = item.getString("url")
                    // matches needs the whole path to fit, so "/tutorial-video/playlists/fr"
                    // passes but "/tutorial-video/playlists/fr/x" fails, and one bad entry fails
                    // the whole list.
                    require(Regex("/tutorial-video/(activation|playlists)/(en|ar|es|fr|de|tr)").matches(path))
                    item.getString("title") to "https://media-service.example$path"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } finally {
                urlConnection.disconnect()
            }
        }
        // Only null marks failure; an empty JSON array is a success and shows "No tutorial
        // uploaded yet".
        failed = loaded == null
        videos = loaded ?: emptyList()
        pending = false
    }
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClose) { Text(tr("Close")) } }, dismissButton = { if (failed) TextButton({ attempt++ }) { Text(tr("Retry")) } }, title = { Text(tr("Help / tutorials")) }, text = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (pending) CircularProgressIndicator()
            if (!pending && videos.isEmpty()) Text(tr(if (failed) "Tutorial unavailable" else "No tutorial uploaded yet"))
            // Each tap replaces the current media item and starts playback at once.
            videos.forEach { (title, url) -> TextButton({ player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.playWhenReady = true }) { Text(title) } }
            // The view is added only when there are videos, and its factory attaches the shared
            // player.
            if (videos.isNotEmpty()) AndroidView(factory = { PlayerView(it).apply { this.player = player; useController = true } }, modifier = Modifier.fillMaxWidth().height(220.dp))
        }
    })
}
