/*
 * Draws the settings page as a fixed-column grid of tiles and sends each tap to a handler chosen
 * by the tile's exact label text. The caller passes label pairs, such as those from
 * settingsTilePairs, and each pair is flattened into two tiles in a row-major list. A tap calls
 * one of the caller's callbacks, flips showLanguage, or writes a message into notice; the caller
 * owns both MutableStates and observes them. A tile is shown selected, with a check suffix,
 * whenever its label is in hiddenPages.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * columnCount goes straight to GridCells.Fixed, so it must be positive. onClearHistory must return
 * the number of entries it removed, because that number is shown to the user. The handler labels
 * in the when below must match the caller's label strings exactly, since routing uses the raw
 * label and not the translated text.
 */
@Composable
internal fun BoxWithConstraintsScope.GoldenSettingsGridContent(
    columnCount: Int,
    hiddenPages: Set<String>,
    settingsPercent: Int,
    onPlaylist: () -> Unit,
    onClearHistory: (String) -> Int,
    onParental: () -> Unit,
    onSort: (String) -> Unit,
    onHiddenSection: (String) -> Unit,
    onHidePage: (String) -> Unit,
    onExtraSetting: (String) -> Unit,
    settings: List<Pair<String, String>>,
    notice: MutableState<String>,
    showLanguage: MutableState<Boolean>
) {
    // With two columns each pair fills one row, so ("Parental Control", "Device Type") appear left
    // and right. With three columns the pairs wrap and no longer line up by row.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        modifier = Modifier.fillMaxSize().testTag("settings_grid"),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = {
            // Each settings pair contributes two tiles, first then second.
            val labels = ArrayList<String>()
            settings.forEach { entry ->
                labels.addAll(listOf(entry.first, entry.second))
            }
            items(labels) { label ->
                LargeSettingsAction(
                    label = "${tr(label)}${if (hiddenPages.contains(label)) "  ✓" else ""}",
                    modifier = Modifier.fillMaxWidth().testTag("setting_$label"),
                    selected = hiddenPages.contains(label),
                    icon = Icons.Default.Settings,
                    size = settingsPercent,
                    onClick = {
                        when (label) {
                            "+ Add Playlist", "Change Playlist" -> {
                                // Both playlist labels use the same callback, so the caller
                                // decides whether this is an add or a change.
                                onPlaylist()
                            }

                            "Clear History Movies", "Clear History Series", "Clear History Channels" -> {
                                // This maps the label to a category key: Movies stays "Movies",
                                // Channels becomes "Live", and the remaining Series label becomes
                                // "Series".
                                val category: String = if (label == "Clear History Movies") {
                                    "Movies"
                                } else {
                                    if (label == "Clear History Channels") {
                                        "Live"
                                    } else {
                                        "Series"
                                    }
                                }
                                // The history is cleared before the message is built. If
                                // onClearHistory("Live") returns 4, the notice reads "4 history
                                // entries cleared — Channels".
                                notice.value = "${onClearHistory(category)} history entries cleared — ${
                                    label.removePrefix(
                                        "Clear History "
                                    )
                                }"
                            }

                            "Parental Control" -> {
                                onParental()
                            }

                            "Live Channel Sort", "Series Category Sort", "VOD Category Sort", "Live Category Sort", "Favorite Live Channels Sort" -> {
                                // The full label is passed so the caller can tell the five sort
                                // tiles apart.
                                onSort(label)
                            }

                            "Hide Live Page", "Hide Movies Page", "Hide Series Page" -> {
                                // The label is passed unchanged. Because selection checks
                                // hiddenPages for the same text, a hidden page's tile shows as
                                // selected only if the set holds this exact label.
                                onHidePage(label)
                            }

                            "Hide Live Categories", "Hide VOD Categories", "Hide Series Categories" -> {
                                // This maps the label to a section key: a label containing "Live"
                                // gives "Live", one containing "VOD" gives "Movies", and anything
                                // else gives "Series". No label in this case contains both words,
                                // so the order of the checks does not change the result.
                                onHiddenSection(
                                    if (label.contains(
                                            "Live"
                                        )
                                    ) {
                                        "Live"
                                    } else {
                                        if (label.contains(
                                                "VOD"
                                            )
                                        ) {
                                            "Movies"
                                        } else {
                                            "Series"
                                        }
                                    }
                                )
                            }

                            "Change Language" -> {
                                // Each tap inverts the flag, so a second tap on the same tile
                                // closes the language choice again.
                                showLanguage.value =
                                    !showLanguage.value
                            }

                            "Player Controls Auto-Hide", "Subtitle Settings", "External Players", "Home VOD Category", "Home Series Category", "Live Stream Format", "Device Type", "Show Clock", "Time Format" -> {
                                // The raw label is the only key the caller gets for these nine
                                // settings.
                                onExtraSetting(
                                    label
                                )
                            }

                            else -> {
                                // Any label not matched exactly above, including a difference in
                                // case or spacing, only sets this message. Every label from
                                // settingsTilePairs matches a branch, so this case is reached only
                                // for labels from other sources.
                                notice.value =
                                    "$label is planned for the next implementation stage."
                            }
                        }
                    }
                )
            }
        }
    )
}

/**
 * The tiles of the settings page, two a pair, each label one that GoldenSettingsGridContent
 * handles. The first tile adds a playlist until one is saved, then changes it.
 */
internal fun settingsTilePairs(hasPlaylist: Boolean): List<Pair<String, String>> = listOf(
    (if (hasPlaylist) "Change Playlist" else "+ Add Playlist") to "Change Language",
    "Parental Control" to "Device Type",
    "Live Category Sort" to "Live Channel Sort",
    "VOD Category Sort" to "Series Category Sort",
    "Favorite Live Channels Sort" to "Live Stream Format",
    "Hide Live Categories" to "Hide VOD Categories",
    "Hide Series Categories" to "Hide Live Page",
    "Hide Movies Page" to "Hide Series Page",
    "Clear History Channels" to "Clear History Movies",
    "Clear History Series" to "Show Clock",
    "Time Format" to "Subtitle Settings",
    "External Players" to "Player Controls Auto-Hide",
    "Home VOD Category" to "Home Series Category"
)
