/*
 * Draws the on-screen control deck for video-on-demand playback in Compose: a bottom transport
 * row, seek slider and tool row, plus an optional left sidebar listing saved rows for the History,
 * Favorite or Episodes tab. StableVodDeck keeps no playback state of its own. It renders the
 * position, duration and playing flags it is given and reports user actions through callbacks,
 * calling onInteract on focus changes and many clicks. Sidebar rows are loaded on a background
 * dispatcher and handed to StableVodDeckContent. VodDeckButton and VodSavedItem share one focus
 * style and use vodOk, so Enter or D-pad centre fires their click once per press. vodClock formats
 * millisecond times for the labels on each side of the slider.
 */
package com.cymevia.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accent colour for focused and active borders and tints, the sidebar divider and the focused seek
 * track.
 */
internal val VodGold = Color(0xFFFFC34D)

/**
 * Renders nothing only when the deck is hidden and no sidebar is open, so an open sidebar keeps
 * the deck on screen. sidebar is one of the tab names "History", "Favorite" or "Episodes", or
 * null. position and duration are milliseconds, the unit vodClock assumes. The slider works only
 * when seekable is true and duration is positive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StableVodDeck(
    binding: VodBrowseBinding,
    channel: Channel?,
    kind: String,
    visible: Boolean,
    sidebar: String?,
    dialogOpen: Boolean,
    playing: Boolean,
    position: Long,
    duration: Long,
    seekable: Boolean,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    onExit: () -> Unit,
    onInteract: () -> Unit,
    onEditing: (Boolean) -> Unit,
    onPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onInfo: () -> Unit,
    onSubs: () -> Unit,
    onAudio: () -> Unit,
    onQuality: () -> Unit,
    onRatio: () -> Unit,
    onOnlineSubs: (() -> Unit)? = null,
) {
    // Attached to the Play/Pause button, so focus lands there whenever the bare deck appears.
    val playFocus = remember { FocusRequester() }
    // Keeps each sidebar tab's list state when switching tabs
    val saveableStateHolder = rememberSaveableStateHolder()
    // Slider fraction while the user drags; when non-null it overrides the value derived from
    // position, so playback updates do not pull the thumb back mid-drag.
    var seekPreview by remember { mutableStateOf<Float?>(null) }
    // Rows are rebuilt off the main thread for each sidebar tab
    val rows = key(sidebar) {
        // The producer reruns whenever index, episodes, positions or durations on the binding
        // change. Until the first load finishes the list is empty, so the panel briefly shows its
        // empty state. Because key(sidebar) drops the old state, a new tab starts empty instead of
        // showing the previous tab's rows.
        val result by produceState<List<VodSavedRow>>(
            emptyList(),
            binding.index,
            binding.episodes,
            binding.positions,
            binding.durations,
            producer = {
                if (sidebar != null) value = withContext(Dispatchers.Default) { loadVodSavedRows(binding, sidebar) }
            },
        )
        result
    }
    // Back closes the sidebar only while no dialog is open, so a dialog gets the key first. With
    // no sidebar the handler is disabled.
    BackHandler(enabled = sidebar != null && !dialogOpen, onBack = onClose)
    // Runs when the deck becomes visible with no sidebar and no dialog open, and hands focus to
    // Play/Pause.
    LaunchedEffect(visible, sidebar, dialogOpen) {
        if (visible && sidebar == null && !dialogOpen) {
            // Waiting two frames lets the transport row compose and attach playFocus first.
            // requestFocus throws on an unattached requester, and runCatching swallows that.
            withFrameNanos {}; withFrameNanos {}
            runCatching { playFocus.requestFocus() }
        }
    }
    if (!visible && sidebar == null) return
    BoxWithConstraints(Modifier.fillMaxSize().testTag("vod_deck")) {
        // Panel takes 30% of the width, clamped to 220–340 dp. For example, 960 dp gives 288 dp
        // and 600 dp gives 180 dp, raised to 220 dp.
        val panelWidth = (maxWidth * 0.30f).coerceIn(220.dp, 340.dp)
        val titleMaxWidth = maxWidth * 0.65f
        // Short screens under 420 dp tall use a smaller title font.
        val compact = maxHeight < 420.dp
        if (sidebar != null) {
            // The bottom padding comes before the background, so the panel's fill stops 60 dp
            // above the screen edge.
            Column(Modifier.width(panelWidth).fillMaxHeight().padding(bottom = 60.dp)
                .background(Color(0xD9101115)).padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(tr(sidebar), color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
                // The History tab adds a "Continue Watching" note after the content kind.
                Text(tr(kind) + if (sidebar == "History") " · " + tr("Continue Watching") else "",
                    color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(7.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(VodGold.copy(alpha = 0.8f)))
                if (sidebar == "Favorite") {
                    // Toggles the favourite flag for the current item and counts as an
                    // interaction.
                    TextButton(onClick = { binding.toggleFavorite(); onInteract() }) {
                        StableVodDeckFavoriteContent(binding)(this)
                    }
                }
                Spacer(Modifier.height(6.dp))
                if (rows.isNotEmpty()) {
                    // Keyed by tab name, so each tab's saveable list state is restored when the
                    // user returns to it.
                    saveableStateHolder.SaveableStateProvider(sidebar) {
                        StableVodDeckContent(rows, dialogOpen, this, onInteract, channel, onClose,
                        binding)()
                    }
                } else {
                    Column(Modifier.weight(1f).fillMaxWidth().padding(top = 10.dp)) {
                        // "Loading…" appears only for Episodes while a request is in flight. Every
                        // other empty case reads "No items".
                        Text(tr(if (sidebar == "Episodes" && binding.episodesBusy) "Loading…" else "No items"),
                            color = Color.LightGray)
                        // A non-blank episodes error is shown with a Retry that asks the binding
                        // to fetch again.
                        if (sidebar == "Episodes" && binding.episodesError.isNotBlank()) {
                            Text(binding.episodesError, color = Color.LightGray, maxLines = 3,
                                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            TextButton(onClick = { binding.requestEpisodes() }) { Text(tr("Retry")) }
                        }
                    }
                }
                Text("OK  " + tr("Select") + "     Back  " + tr("Close"), color = VodGold,
                    style = MaterialTheme.typography.labelSmall)
            }
        } else {
            VodDeckButton(tr("Back"), Icons.Filled.ArrowBack, Modifier.align(Alignment.TopStart)
                .padding(12.dp), onInteract, onClick = onExit)
        }
        // The start padding equal to panelWidth keeps the control bar beside an open sidebar
        // rather than under it.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(start = if (sidebar != null) panelWidth else 0.dp)
                    .background(Color(0xA6000000))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.testTag("vod_transport"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Seek offsets are passed unclamped and are not gated by seekable. For
                    // example, −15 at 5 s sends −10000 to onSeek.
                    VodDeckButton("Restart", Icons.Filled.Replay, onFocus = onInteract, isTransport = true) { onSeek(0) }
                    VodDeckButton("\u221215", Icons.Filled.FastRewind, onFocus = onInteract, isTransport = true) { onSeek(position - 15_000) }
                    VodDeckButton(if (playing) "Pause" else "Play",
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        Modifier.focusRequester(playFocus), onInteract, testTag = "vod_play_pause", isTransport = true) { onPause() }
                    VodDeckButton("+15", Icons.Filled.FastForward, onFocus = onInteract, isTransport = true) { onSeek(position + 15_000) }
                    // Series get Next, disabled while the binding has no next episode. Every other
                    // kind gets End, which seeks to duration.
                    if (kind == "Series") {
                        VodDeckButton("Next", Icons.Filled.SkipNext, onFocus = onInteract, enabled = binding.nextEpisode != null, isTransport = true) {
                            binding.nextEpisode?.invoke()
                        }
                    } else {
                        VodDeckButton("End", Icons.Filled.SkipNext, onFocus = onInteract, isTransport = true) { onSeek(duration) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A series title is the card title plus " — " and the episode label when that
                // label is non-blank. A null channel shows an empty title.
                val nowTitle = when {
                    channel == null -> ""
                    kind == "Series" -> seriesHistoryCardTitle(channel) +
                        (seriesHistoryInfo(channel)?.episodeLabel?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")
                    else -> channel.name
                }
                Text(nowTitle, Modifier.widthIn(max = titleMaxWidth).testTag("vod_now_title"), color = Color.White,
                    fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(vodClock(position), Modifier.testTag("vod_elapsed"), color = Color.White, fontSize = 13.sp)
                    var seekFocused by remember { mutableStateOf(false) }
                    // Example: position 30000 and duration 120000 give 0.25. Zero duration gives
                    // 0, which avoids dividing by zero.
                    val seekValue = seekPreview ?: if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
                    // Dragging only stores the preview and flags editing. The seek happens when
                    // the drag finishes, at preview × duration (0.5 of 120000 seeks to 60000). The
                    // preview is then cleared, and editing stays on only if the slider still has
                    // focus.
                    Slider(seekValue, {
                        seekPreview = it
                        onEditing(true)
                        onInteract()
                    },
                        Modifier.weight(1f).height(40.dp).padding(horizontal = 12.dp).testTag("vod_seek")
                            .onFocusChanged { seekFocused = it.hasFocus; onEditing(it.hasFocus || seekPreview != null); if (it.hasFocus) onInteract() }
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown || duration <= 0 || !seekable) return@onPreviewKeyEvent false
                                // D-pad left and right on the slider seek ±10 s directly and
                                // consume the event, so the Slider's own key stepping never runs.
                                // Other keys and key-ups fall through. Everything is ignored when
                                // duration is not positive or seeking is off.
                                when (event.key) {
                                    Key.DirectionLeft -> { onSeek(position - 10_000); onInteract(); true }
                                    Key.DirectionRight -> { onSeek(position + 10_000); onInteract(); true }
                                    else -> false
                                }
                            },
                        enabled = duration > 0 && seekable,
                        onValueChangeFinished = {
                            seekPreview?.let { value -> if (duration > 0 && seekable) onSeek((duration * value).toLong()) }
                            seekPreview = null
                            onEditing(seekFocused)
                            onInteract()
                        },
                        thumb = { Box(Modifier.size(if (seekFocused) 18.dp else 14.dp).background(if (seekFocused) VodGold else Color.White, CircleShape)) },
                        track = { sliderState -> Box(Modifier.fillMaxWidth().height(if (seekFocused) 5.dp else 3.dp).background(if (seekFocused) Color.White.copy(alpha = .34f) else Color.Gray)) {
                            // The filled part of the track follows sliderState.value, so it tracks
                            // the preview while dragging.
                            Box(Modifier.fillMaxHeight().fillMaxWidth(sliderState.value).background(if (seekFocused) VodGold else Color.Red))
                        } })
                    Text(vodClock(duration), Modifier.testTag("vod_duration"), color = Color.White, fontSize = 13.sp)
                }
                // The tool row scrolls sideways when its buttons are wider than the screen.
                Row(Modifier.fillMaxWidth().height(58.dp).background(Color(0xD90E1013)).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // History and Favorite stay highlighted while their tab is open, even without
                    // focus.
                    VodDeckButton(tr("History"), Icons.Filled.History, active = sidebar == "History", onFocus = onInteract) { onOpen("History") }
                    VodDeckButton(tr("Favorite"), Icons.Filled.FavoriteBorder, active = sidebar == "Favorite", onFocus = onInteract) { onOpen("Favorite") }
                    Box(Modifier.width(1.dp).height(28.dp).background(Color.Gray))
                    VodDeckButton("Info", Icons.Filled.Info, onFocus = onInteract) { onInfo() }
                    VodDeckButton("Subs", Icons.Filled.Subtitles, onFocus = onInteract) { onSubs() }
                    // Online Subs appears only when a callback is supplied.
                    if (onOnlineSubs != null) {
                        VodDeckButton("Online Subs", Icons.Filled.Translate, onFocus = onInteract) { onOnlineSubs() }
                    }
                    VodDeckButton("Audio", Icons.Filled.VolumeUp, onFocus = onInteract) { onAudio() }
                    VodDeckButton("Quality", Icons.Filled.HighQuality, onFocus = onInteract) { onQuality() }
                    VodDeckButton("Ratio", Icons.Filled.AspectRatio, onFocus = onInteract) { onRatio() }
                    // Opening Episodes also asks the binding to fetch episodes, on every press.
                    if (kind == "Series") VodDeckButton(tr("Episodes"), Icons.Filled.List, active = sidebar == "Episodes", onFocus = onInteract) {
                        onOpen("Episodes"); binding.requestEpisodes()
                    }
                }
            }
        }
    }
}

/**
 * Focusable pill button shared by the transport and tool rows. Focus and active state share one
 * gold highlight, and the label doubles as the default test tag. When disabled, vodOk gets a
 * no-op, clickable is turned off and the tint goes grey.
 */
@Composable
private fun VodDeckButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    testTag: String = label,
    isTransport: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    Row(modifier.height(40.dp).testTag(testTag).onFocusChanged {
        focused = it.isFocused; if (it.isFocused) onFocus()
    }.vodOk(if (enabled) onClick else ({})).background(if (focused || active) Color(0x665B4216) else Color(0x33000000), shape)
        .border(1.dp, if (focused || active) VodGold else Color(0xFF454545), shape)
        .clickable(enabled, onClick = onClick).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tint priority: grey when disabled, then gold when focused or active, otherwise white.
        val tint = if (!enabled) Color.Gray else if (focused || active) VodGold else Color.White
        // Seek steps show their label as text instead of an icon
        if (isTransport && label in listOf("\u221215", "+15")) {
            Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
        } else {
            Icon(icon, label, Modifier.size(if (isTransport) 22.dp else 18.dp), tint = tint)
        }
        // Transport buttons show only an icon or short text; tool buttons add the label beside the
        // icon.
        if (!isTransport) {
            Spacer(Modifier.width(5.dp))
            Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * One sidebar entry with logo, title, caption and an optional progress bar, highlighted in gold
 * while focused.
 */
@Composable
internal fun VodSavedItem(row: VodSavedRow, modifier: Modifier, onFocus: () -> Unit, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    Row(modifier.fillMaxWidth().height(75.dp).onFocusChanged {
        focused = it.isFocused; if (it.isFocused) onFocus()
    }.vodOk(onClick).background(if (focused) Color(0x805A4216) else Color.Transparent, shape)
        .border(1.dp, if (focused) VodGold else Color.Transparent, shape)
        .clickable(onClick = onClick).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank logo gets a placeholder of the same 43 dp width, so titles stay aligned across
        // rows.
        if (row.item.logo.isNotBlank()) {
            AsyncImage(row.item.logo, null, Modifier.width(43.dp).fillMaxHeight(), contentScale = ContentScale.Fit)
        } else {
            Box(Modifier.width(43.dp).fillMaxHeight().background(Color(0xFF24272C), RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Movie, null, Modifier.size(22.dp), tint = Color.LightGray)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(row.title, color = Color.White, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            Text(row.caption, color = Color.LightGray, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            // The bar fills row.progress of the width, and a progress of zero hides it entirely.
            if (row.progress > 0f) {
                Spacer(Modifier.height(5.dp))
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color.Gray)) {
                    Box(Modifier.fillMaxWidth(row.progress).fillMaxHeight().background(Color(0xFFE33E4D)))
                }
            }
        }
    }
}

/**
 * Consumes Enter, D-pad centre and numpad Enter on both key-down and key-up, but calls onClick
 * only on the first key-down (repeatCount 0). Holding the key therefore fires once, and the
 * clickable further down the chain does not also act on the same press.
 */
private fun Modifier.vodOk(onClick: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    if (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter) {
        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) onClick(); true
    } else false
}

/** Formats a playback position as h:mm:ss, or mm:ss under an hour. */
fun vodClock(milliseconds: Long): String {
    // Negative input counts as zero. Examples: 3725000 ms is 3725 s, giving 1:02:05; 65000 ms
    // gives 01:05.
    val total = milliseconds.coerceAtLeast(0) / 1000
    val h = total / 3600; val m = (total / 60) % 60; val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
