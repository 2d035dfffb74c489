/*
 * Draws the live-TV overlay for a TV-style player: a left sidebar listing channels, bouquets or
 * groups while it is open, and a bottom bar of section and playback buttons while controls or the
 * sidebar are visible. Sidebar rows are computed off the main thread from the binding's index and
 * sources, and each list's remembered state is kept under a key built from level, category and
 * source. Navigation arrives as a LiveNavigation value and leaves only through onNavigation,
 * onOpen and onClose, with back presses stepping back through goBack. Items and buttons share one
 * OK-key modifier and report focus to onInteract.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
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
 * Accent colour shared by focus borders, selected labels, folder icons and the key-hint row.
 */
private val DeckGold = Color(0xFFFFC34D)

/**
 * sidebarOpen and controlsVisible decide which of the two panels are drawn; every user action goes
 * out through the callbacks, and the deck never changes navigation itself.
 */
@Composable
fun StableLiveDeck(
    binding: LiveBrowseBinding,
    current: Channel?,
    navigation: LiveNavigation,
    onNavigation: (LiveNavigation) -> Unit,
    sidebarOpen: Boolean,
    controlsVisible: Boolean,
    onOpen: (String) -> Unit,
    onClose: () -> Unit,
    onInteract: () -> Unit,
    playing: Boolean,
    onPause: () -> Unit,
    onSubs: () -> Unit,
    onAudio: () -> Unit,
    onQuality: () -> Unit,
    onSources: () -> Unit,
    onRatio: () -> Unit
) {
    // Keeps the remembered and saveable state of each sidebar list under its own key, so returning
    // to an earlier level or category restores that list instead of starting it fresh.
    val saveableState = rememberSaveableStateHolder()
    val firstButton = remember { FocusRequester() }
    val mode = navigation.section
    val level = navigation.level
    // Outside the Channels section the section name stands in for the category, so mode "History"
    // gives activeCategory "History", while in Channels the navigation's own category is used.
    val activeCategory = if (mode == "Channels") navigation.category else mode
    val sourceId = navigation.sourceId

    // Wrapping produceState in key() discards it and starts again from an empty list whenever
    // level, category or source change; produceState itself restarts only on new binding.index or
    // binding.sources. The current channel is read when a computation starts but is not a restart
    // key.
    val rows = key(level, activeCategory, sourceId) {
        val preparedRows by produceState(
            initialValue = emptyList<LiveDeckRow>(),
            binding.index,
            binding.sources
        ) {
            // Row building runs on Dispatchers.Default; until it returns, rows is empty and the
            // sidebar shows the "No channels" text.
            value = withContext(Dispatchers.Default) {
                preparedRows(level, binding, sourceId, current, activeCategory)
            }
        }
        preparedRows
    }

    // Active only while the sidebar is open, so with it closed Back falls through to whatever
    // handler sits outside the deck.
    BackHandler(enabled = sidebarOpen) {
        goBack(navigation, onClose, onNavigation)
    }

    // Restarts whenever either flag changes, but only acts once controls are shown and the sidebar
    // is closed.
    LaunchedEffect(controlsVisible, sidebarOpen) {
        if (!controlsVisible || sidebarOpen) return@LaunchedEffect
        // Waits one frame so the Channels button is composed and its focus requester attached
        // before focus is requested.
        withFrameNanos {}
        // runCatching absorbs the failure requestFocus raises if the requester is still not
        // attached.
        runCatching { firstButton.requestFocus() }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Thirty percent of the available width, clamped: a 960dp screen gives 288dp, while a
        // 600dp screen gives 180dp, raised to 220dp.
        val sidebarWidth = (maxWidth * 0.30f).coerceIn(220.dp, 340.dp)
        // Caps the now-playing title at sixty percent of the width so the Pause button stays on
        // screen.
        val controlsWidth = maxWidth * 0.60f

        if (sidebarOpen) {
            // The key handler sits in the preview phase on the column, so it sees key events
            // before the focused item inside the list does.
            Column(
                Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight()
                    .padding(bottom = 60.dp)
                    .background(Color(0xD9101115))
                    .onPreviewKeyEvent(
                        StableLiveDeckKeyHandler(
                            onInteract = onInteract,
                            onNavigation = onNavigation,
                            navigation = navigation,
                            onClose = onClose
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // History and Favorite sections show their section name as the title at channel
                // level.
                val title = when (level) {
                    LiveListLevel.CHANNELS -> mode
                    LiveListLevel.BOUQUETS -> "Bouquets"
                    LiveListLevel.GROUPS -> "Groups"
                }
                Text(tr(title), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                val subtitle = when (level) {
                    LiveListLevel.CHANNELS -> if (mode == "Channels") {
                        // The subtitle falls back step by step: the category's original name, then
                        // the name of the source whose category key equals the category, then the
                        // raw category string.
                        originalCategoryName(navigation.category)
                            ?: binding.sources.firstOrNull { sourceCategoryKey(it.id) == navigation.category }?.name
                            ?: navigation.category
                    } else {
                        "Live TV"
                    }
                    LiveListLevel.BOUQUETS -> binding.sources.firstOrNull { it.id == sourceId }?.name ?: "Live TV"
                    LiveListLevel.GROUPS -> "Live TV"
                }
                Text(
                    tr(subtitle),
                    color = Color(0xFFBDBDBD),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(DeckGold.copy(alpha = 0.80f)))
                Spacer(Modifier.height(7.dp))

                // Identifies the list for the state holder, for example level CHANNELS, category
                // "History" and source "s1" give "CHANNELS|History|s1".
                val key = listOf(level.name, activeCategory, sourceId).joinToString("|")
                if (rows.isNotEmpty()) {
                    // LiveDeckRowsContent returns a composable function that the trailing ()
                    // invokes at once, with this column passed in as its scope.
                    saveableState.SaveableStateProvider(key) {
                        LiveDeckRowsContent(
                            rows = rows,
                            columnScope = this,
                            current = current,
                            onInteract = onInteract,
                            level = level,
                            onNavigation = onNavigation,
                            navigation = navigation,
                            binding = binding,
                            onClose = onClose,
                            sourceId = sourceId
                        )()
                    }
                }

                // The weight takes up the remaining height, so the key-hint row below stays at the
                // bottom even when the list is empty.
                if (rows.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        Text(tr("No channels"), color = Color.LightGray, modifier = Modifier.padding(vertical = 8.dp))
                    }
                }

                // Hints change with the level: at channel level OK plays and Back goes to
                // bouquets, and at other levels OK selects and Back goes to groups.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("OK  ${tr(if (level == LiveListLevel.CHANNELS) "Play" else "Select")}", color = DeckGold, style = MaterialTheme.typography.labelSmall)
                    Text("←  ${tr(if (level == LiveListLevel.CHANNELS) "Bouquets" else "Groups")}", color = DeckGold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // The button bar stays visible while the sidebar is open, even if the controls have timed
        // out.
        if (controlsVisible || sidebarOpen) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                // The now-playing strip with the pause button is dropped while the sidebar covers
                // the screen.
                if (!sidebarOpen) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(Color(0x88000000), RoundedCornerShape(6.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            current?.name.orEmpty(),
                            modifier = Modifier.widthIn(max = controlsWidth).testTag("live_now_title"),
                            color = Color.White,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        LiveDeckButton(
                            label = if (playing) "Pause" else "Play",
                            icon = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            selected = false,
                            modifier = Modifier.testTag("live_now_pause"),
                            onInteract = onInteract,
                            onClick = onPause
                        )
                    }
                }

                // Horizontal scrolling keeps all eight buttons reachable on narrow screens within
                // the fixed 58dp bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .background(Color(0xD90E1013))
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this button carries firstButton, so it is the one that gets focus when
                    // the controls appear.
                    LiveDeckButton(
                        tr("Channels"),
                        Icons.Filled.List,
                        sidebarOpen && mode == "Channels",
                        Modifier.focusRequester(firstButton),
                        onInteract
                    ) { onOpen("Channels") }
                    LiveDeckButton(tr("History"), Icons.Filled.History, sidebarOpen && mode == "History", onInteract = onInteract) { onOpen("History") }
                    LiveDeckButton(tr("Favorite"), Icons.Filled.FavoriteBorder, sidebarOpen && mode == "Favorite", onInteract = onInteract) { onOpen("Favorite") }
                    Box(Modifier.width(1.dp).height(28.dp).background(Color.Gray))
                    LiveDeckButton("Subs", Icons.Filled.Subtitles, false, onInteract = onInteract, onClick = onSubs)
                    LiveDeckButton("Audio", Icons.Filled.VolumeUp, false, onInteract = onInteract, onClick = onAudio)
                    LiveDeckButton("Quality", Icons.Filled.HighQuality, false, onInteract = onInteract, onClick = onQuality)
                    LiveDeckButton("Sources", Icons.Filled.List, false, onInteract = onInteract, onClick = onSources)
                    LiveDeckButton("Ratio", Icons.Filled.AspectRatio, false, onInteract = onInteract, onClick = onRatio)
                }
            }
        }
    }
}

/**
 * Steps one level back through LiveNavigation.back(); when that yields null there is no earlier
 * level, so the sidebar is closed instead.
 */
internal fun goBack(navigation: LiveNavigation, onClose: () -> Unit, onNavigation: (LiveNavigation) -> Unit) {
    val previous = navigation.back()
    if (previous == null) onClose() else onNavigation(previous)
}

/**
 * One sidebar row; number, image, folder icon, count and the playing marker are each shown only
 * when their argument calls for it.
 */
@Composable
fun LiveDeckItem(
    label: String,
    imageUrl: String,
    number: Int?,
    selected: Boolean,
    isFolder: Boolean,
    count: Int?,
    modifier: Modifier,
    onInteract: () -> Unit,
    onClick: () -> Unit
) {
    // Local focus flag, written by onFocusChanged, that drives the row's highlight; it is not
    // shared with other rows.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(45.dp)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onInteract() }
            .deckOk(onClick)
            .background(if (focused) Color(0x805A4216) else Color.Transparent, shape)
            .border(1.dp, if (focused) DeckGold else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed 25dp width keeps labels aligned across rows whose numbers have different digit
        // counts.
        if (number != null) {
            Text(
                number.toString(),
                color = if (selected) DeckGold else Color.LightGray,
                modifier = Modifier.width(25.dp),
                style = MaterialTheme.typography.labelMedium
            )
        }
        // A folder always shows the folder icon; for other rows a blank URL shows no image at all.
        if (isFolder) {
            Icon(Icons.Filled.Folder, null, tint = DeckGold, modifier = Modifier.size(22.dp))
        } else if (imageUrl.isNotBlank()) {
            AsyncImage(imageUrl, null, contentScale = ContentScale.Fit, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(
            label,
            color = if (selected) DeckGold else Color.White,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        // The selected row is marked with an equalizer icon and gold bold text.
        if (selected) Icon(Icons.Filled.Equalizer, contentDescription = "Playing", tint = DeckGold, modifier = Modifier.size(18.dp))
        // Only folders show the trailing count and chevron, and a null count hides just the
        // number.
        if (isFolder) {
            if (count != null) {
                Text(
                    count.toString(),
                    color = Color.LightGray,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Icon(Icons.Filled.ChevronRight, null, tint = DeckGold, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Bottom-bar button; focus and selection share one highlight style, so a selected section looks
 * the same as a focused button.
 */
@Composable
private fun LiveDeckButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onInteract: () -> Unit,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape: Shape = RoundedCornerShape(7.dp)
    Row(
        modifier = modifier
            .height(42.dp)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onInteract() }
            .deckOk(onClick)
            .background(if (focused || selected) Color(0x665B4216) else Color(0x33000000), shape)
            .border(1.dp, if (focused || selected) DeckGold else Color(0xFF454545), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = if (focused || selected) DeckGold else Color.White, modifier = Modifier.size(19.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (focused || selected) DeckGold else Color.White,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Runs action for the D-pad centre, Enter and keypad Enter keys and returns false for every other
 * key, so arrow navigation passes through.
 */
private fun Modifier.deckOk(action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    when (event.key) {
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            // Only the first key-down acts, so holding OK does not fire the action again on
            // auto-repeat; key-up and repeat events are still consumed by the true below.
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) action()
            true
        }
        else -> false
    }
}
