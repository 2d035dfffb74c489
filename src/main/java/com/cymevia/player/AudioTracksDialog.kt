/*
 * Builds the audio-track picker for the player. audioTrackChoice turns a Media3 Format into an
 * AudioTrackChoice with a readable title and a detail line. AudioTracksDialog lists an automatic
 * row first, then one row per choice, and reports picks through callbacks using the index in
 * tracks. AudioChoiceRow draws each focusable, clickable row. On first layout the dialog moves
 * focus once to the selected track's row, or to the automatic row when automatic selection is on
 * or no track is selected.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.util.Locale

internal val AudioGold = PlayerPanelGold

/**
 * The title prefers the English display name of the language, then the provider label, then a
 * 1-based fallback. For example, language "en_US" becomes "en-US" and then "English (United
 * States)". With no usable language or label, index 0 gives "Audio 1".
 */
internal fun Format.audioTrackChoice(index: Int, selected: Boolean): AudioTrackChoice {
    // Underscores are swapped for hyphens because Locale.forLanguageTag expects BCP 47 tags. A
    // blank code or "und" (undetermined) counts as no language.
    val normalizedLanguage = language
        ?.trim()
        ?.replace('_', '-')
        ?.takeUnless { it.isBlank() || it == "und" }
    // A tag the JDK cannot parse yields an empty display name, which is dropped so the label or
    // fallback is used instead.
    val languageName = normalizedLanguage
        ?.let { Locale.forLanguageTag(it).getDisplayName(Locale.ENGLISH) }
        ?.takeUnless { it.isBlank() }
    val providerLabel = label?.trim()?.takeUnless { it.isBlank() }
    val title = languageName ?: providerLabel ?: "Audio ${index + 1}"
    val detailParts = buildList {
        // The label goes into the detail only when it adds something. A label "English" on
        // language "en" gives the title "English" and no repeated label.
        providerLabel?.takeIf {
            !it.equals(title, ignoreCase = true) && !it.equals(normalizedLanguage, ignoreCase = true)
        }?.let(::add)
        // The first matching branch wins, so 6 shows as "5.1" and never as "6 channels". Counts of
        // 0 or below, such as Format.NO_VALUE (-1), add nothing.
        when (channelCount) {
            1 -> add("Mono")
            2 -> add("Stereo")
            6 -> add("5.1")
            8 -> add("7.1")
            in 3..Int.MAX_VALUE -> add("$channelCount channels")
        }
        // Mime types not listed here add no codec text.
        when (sampleMimeType) {
            MimeTypes.AUDIO_AAC -> add("AAC")
            MimeTypes.AUDIO_AC3 -> add("AC-3")
            MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> add("E-AC-3")
            MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> add("DTS")
            MimeTypes.AUDIO_OPUS -> add("Opus")
            MimeTypes.AUDIO_MPEG -> add("MP3")
        }
        // The role flags are a bitmask, so each flag is tested on its own and a track can be both
        // commentary and description.
        if (roleFlags and C.ROLE_FLAG_COMMENTARY != 0) add("Commentary")
        if (roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0) add("Audio description")
        // The track number is always added, so the detail is never empty and two tracks with the
        // same language still differ.
        add("Track ${index + 1}")
    }
    // distinct drops repeated parts, such as a label "Stereo" on a 2-channel track, before they
    // are joined with a middle dot.
    return AudioTrackChoice(
        title = title,
        detail = detailParts.distinct().joinToString(" · "),
        selected = selected,
    )
}

@Composable
internal fun AudioTracksDialog(
    tracks: List<AudioTrackChoice>,
    automatic: Boolean,
    onAutomatic: () -> Unit,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Row 0 is the automatic row, so track i is row i + 1. If no track is selected, indexOfFirst
    // gives -1 and the row becomes 0. For example, a selected track 2 gives row 3.
    val firstFocusedRow = if (!automatic) {
        tracks.indexOfFirst { it.selected }.plus(1).coerceAtLeast(0)
    } else {
        0
    }
    // The list starts scrolled to the focus row so that row is composed and able to take focus.
    // The state keeps this first value after recomposition.
    val listState = rememberLazyListState(firstFocusedRow)
    val firstFocus = remember { FocusRequester() }
    // Row that takes focus when the dialog first opens; fixed for the dialog's lifetime.
    val initialRow = remember { firstFocusedRow }
    // onGloballyPositioned runs on every layout pass. Without this flag, each relayout or scroll
    // would pull focus back to the first row.
    val focusedByDefault = remember { mutableStateOf(false) }
    // This modifier is attached only to the row whose number equals initialRow, so only one row
    // asks for focus.
    val initialFocus = Modifier
        .focusRequester(firstFocus)
        .onGloballyPositioned {
            if (!focusedByDefault.value) {
                focusedByDefault.value = true
                firstFocus.requestFocus()
            }
        }

    PhysicalPlayerDensity {
        // Turning off the platform default width lets the box fill the window, so the size limits
        // below decide the panel size.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The panel is capped at 520dp, or at the space left after safe-area and outer
                // padding if that is smaller.
                val maxHeight = maxHeight.coerceAtMost(520.dp)
                Column(
                    modifier = Modifier
                        .widthIn(max = 400.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .clip(RoundedCornerShape(12.dp))
                        .background(PlayerPanelBackground)
                        .border(1.dp, AudioGold, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .testTag("audio_panel"),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.VolumeUp,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = AudioGold,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "Audio Tracks",
                            color = AudioGold,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // This count covers the tracks only, not the automatic row.
                        Text(
                            text = tracks.size.toString(),
                            color = Color(0xFFB7B7B7),
                            fontSize = 12.sp,
                        )
                    }

                    // A non-filling weight lets the list shrink to fit its content, or take the
                    // space left and scroll. This keeps the header and footer visible within the
                    // height cap.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .testTag("audio_list"),
                        contentPadding = PaddingValues(vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The automatic row never shows the check mark. Whether it is active
                        // appears only in its detail text.
                        item("automatic") {
                            AudioChoiceRow(
                                title = "Automatic audio",
                                detail = if (automatic) {
                                    "Automatic selection active"
                                } else {
                                    "Use the stream default"
                                },
                                selected = false,
                                modifier = Modifier
                                    .testTag("audio_automatic")
                                    .then(if (initialRow == 0) initialFocus else Modifier),
                                onClick = onAutomatic,
                            )
                        }
                        // Keys are built from the index, and onSelect receives that same index in
                        // tracks.
                        itemsIndexed(tracks, key = { index, _ -> "track_$index" }) { index, track ->
                            AudioChoiceRow(
                                title = track.title,
                                detail = track.detail,
                                selected = track.selected,
                                modifier = Modifier
                                    .testTag("audio_track_$index")
                                    .then(
                                        if (initialRow == index + 1) {
                                            initialFocus
                                        } else {
                                            Modifier
                                        },
                                    ),
                                onClick = { onSelect(index) },
                            )
                        }
                        // With no tracks, the automatic row is followed by this message rather
                        // than an empty list.
                        if (tracks.isEmpty()) {
                            item {
                                Text(
                                    text = "No alternate audio tracks",
                                    color = Color(0xFF9F9F9F),
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(22.dp),
                                )
                            }
                        }
                    }

                    HorizontalDivider(
                        modifier = Modifier.padding(top = 8.dp),
                        color = AudioGold.copy(alpha = 0.25f),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Reading the scroll flags here makes the hint recompose when the list
                        // becomes scrollable or stops being scrollable.
                        Text(
                            text = if (listState.canScrollForward || listState.canScrollBackward) {
                                "↑ ↓  Scroll tracks"
                            } else {
                                "✓  Playing track"
                            },
                            color = Color(0xFFB7B7B7),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // Close reuses the row style for the same focus look. Its empty detail
                        // hides the second line.
                        AudioChoiceRow(
                            title = "Close",
                            detail = "",
                            selected = false,
                            modifier = Modifier
                                .width(100.dp)
                                .testTag("audio_close"),
                            onClick = onClose,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one choice with focus, selection and accessibility styling. Its focus state is local to
 * the row, and clicks go straight to onClick.
 */
@Composable
private fun AudioChoiceRow(
    title: String,
    detail: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // Focus outranks selection, so a focused playing row shows the stronger highlight.
    val background = when {
        focused.value -> AudioGold.copy(alpha = 0.16f)
        selected -> AudioGold.copy(alpha = 0.06f)
        else -> Color.Transparent
    }
    // Unfocused rows use the same faint border whether they are selected or not. Only the
    // background and check mark show selection.
    val border = when {
        focused.value -> AudioGold
        selected -> Color.White.copy(alpha = 0.13f)
        else -> Color.White.copy(alpha = 0.13f)
    }
    val borderWidth = if (focused.value) 1.5.dp else 1.dp
    // The caller's modifier comes first, so its focus requester and test tag apply to the whole
    // row. Padding comes last, so the background and border cover the full row. The RadioButton
    // role and selected semantics report the choice state to accessibility services.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .border(borderWidth, border, RoundedCornerShape(8.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .semantics { this.selected = selected }
            .focusProperties { canFocus = true }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width so the check mark stays at the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank detail is left out entirely, so rows like Close show a single line.
            if (detail.isNotBlank()) {
                Text(
                    text = detail,
                    color = Color(0xFFB7B7B7),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only selected rows show the check, which is labelled "Playing" for screen readers.
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Playing",
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(19.dp),
                tint = AudioGold,
            )
        }
    }
}
