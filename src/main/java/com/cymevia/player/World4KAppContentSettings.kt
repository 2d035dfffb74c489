/*
 * Shows one settings dialog chosen by its title string and saves its edits. Each edit goes both to
 * shared Compose state and to SharedPreferences. On opening, every setting is copied into a local
 * draft state, so the dialog edits only those copies. Subtitle Settings goes to
 * FlatSubtitleSettingsDialog and every other title to SettingsDialogContent inside a
 * CompactAppDialog. Saving goes through saveAndClose, which copies the drafts for that one title
 * into the live states, writes the matching preference keys, and closes the dialog by clearing
 * settingsDialog.
 */
package com.cymevia.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

/**
 * Holds the app-wide live states and the preferences they are stored in; a non-null settingsDialog
 * is the title of the open dialog, and setting it to null closes the dialog.
 */
internal class World4KAppContentSettings(
    private val prefs: android.content.SharedPreferences,
    private val channels: MutableState<List<Channel>>,
    private val homeVodCategory: MutableState<String>,
    private val homeSeriesCategory: MutableState<String>,
    private val timeFormat: MutableState<String>,
    private val showClock: MutableState<Boolean>,
    private val playerChoice: MutableState<String>,
    private val deviceType: MutableState<String>,
    private val uiScale: MutableFloatState,
    private val automaticSize: MutableState<Boolean>,
    private val subtitlesEnabled: MutableState<Boolean>,
    private val subtitlesSize: MutableIntState,
    private val subtitlesColor: MutableState<Int>,
    private val subtitlesBackground: MutableState<Int>,
    private val settingsDialog: MutableState<String?>
) {

    /**
     * Called like a composable, with the dialog title; that one string decides which drafts count,
     * which body is drawn, and which branch of saveAndClose runs.
     */
    @Composable
    operator fun invoke(title: String) {
        // Not remembered, so both filters and both providerGroupNames calls run again on every
        // recomposition of this dialog.
        val movieGroups = providerGroupNames(channels.value.filter { it.isMovie() })
        val seriesGroups = providerGroupNames(channels.value.filter { it.isSeries() })
        // Keyed on title, so every draft is seeded again when the title changes; any title other
        // than Home VOD Category seeds from the series category, but only the two category titles
        // ever save this draft.
        val draft = remember(title) { mutableStateOf(if (title == "Home VOD Category") homeVodCategory.value else homeSeriesCategory.value) }
        // The stream format has no live state here, so its draft comes straight from prefs; the
        // elvis keeps the state non-null with Auto.
        val draftAutoplay = remember(title) { mutableStateOf(prefs.getString("live_stream_format", "Auto") ?: "Auto") }
        val draftTimeFormat = remember(title) { mutableStateOf(timeFormat.value) }
        val draftShowClock = remember(title) { mutableStateOf(showClock.value) }
        val draftPlayer = remember(title) { mutableStateOf(playerChoice.value) }
        // The auto-hide delay is also stored only in prefs, with 5 used when no value has been
        // saved.
        val draftHideSeconds = remember(title) { mutableIntStateOf(prefs.getInt("player_controls_hide_seconds", 5)) }
        val draftDeviceType = remember(title) { mutableStateOf(deviceType.value) }
        val draftUiScale = remember(title) { mutableFloatStateOf(uiScale.floatValue) }
        val draftSettingsSize = remember(title) { mutableIntStateOf(savedSettingsSize(prefs)) }
        val draftAutomaticSize = remember(title) { mutableStateOf(automaticSize.value) }
        // The subtitle drafts read prefs first and use the current live value only as the default
        // for a missing key.
        val draftSubtitlesEnabled = remember(title) { mutableStateOf(prefs.getBoolean("subtitles_enabled", subtitlesEnabled.value)) }
        // Clamped at seeding, so a stored 200 opens as 120 and a stored 8 opens as 12.
        val draftSubtitlesSize = remember(title) { mutableIntStateOf(prefs.getInt("subtitles_size", subtitlesSize.intValue).coerceIn(12, 120)) }
        val draftSubtitlesColor = remember(title) { mutableIntStateOf(prefs.getInt("subtitles_color", subtitlesColor.value)) }
        val draftSubtitlesBackground = remember(title) { mutableIntStateOf(prefs.getInt("subtitles_background", subtitlesBackground.value)) }

        val categoryDialog = title == "Home VOD Category" || title == "Home Series Category"
        val subtitleSettingsDialog = title == "Subtitle Settings"
        // Any title other than Home VOD Category gets the series groups, even when it is not a
        // category dialog.
        val groups = if (title == "Home VOD Category") movieGroups else seriesGroups
        // The same requester is handed to SettingsDialogContent, so confirmCategoryDialog can only
        // move focus once that content has attached it.
        val confirmButtonFocus = remember(title) { FocusRequester() }

        if (categoryDialog) {
            // In category dialogs Back moves focus to the confirm button instead of closing.
            BackHandler(onBack = { confirmCategoryDialog(confirmButtonFocus) })
        }

        if (subtitleSettingsDialog) {
            // Each change lambda is remembered against its own draft state, so it stays the same
            // object across recompositions and writes only the draft, never the live value.
            FlatSubtitleSettingsDialog(
                enabled = draftSubtitlesEnabled.value,
                onEnabledChange = remember(draftSubtitlesEnabled) { { enabled: Boolean -> draftSubtitlesEnabled.value = enabled } },
                size = draftSubtitlesSize.intValue,
                onSizeChange = remember(draftSubtitlesSize) { { size: Int -> draftSubtitlesSize.intValue = size } },
                color = draftSubtitlesColor.intValue,
                onColorChange = remember(draftSubtitlesColor) { { color: Int -> draftSubtitlesColor.intValue = color } },
                background = draftSubtitlesBackground.intValue,
                onBackgroundChange = remember(draftSubtitlesBackground) { { background: Int -> draftSubtitlesBackground.intValue = background } },
                onSave = remember(
                    title, prefs, draft, draftAutoplay, draftTimeFormat, draftShowClock, draftPlayer,
                    draftHideSeconds, draftDeviceType, draftUiScale, draftAutomaticSize, draftSettingsSize,
                    draftSubtitlesEnabled, draftSubtitlesSize, draftSubtitlesColor, draftSubtitlesBackground
                ) {
                    {
                        // Given every draft, but because the title here is Subtitle Settings, only
                        // the subtitle branch of saveAndClose writes anything before the dialog
                        // closes.
                        saveAndClose(
                            title = title,
                            prefs = prefs,
                            draft = draft,
                            homeVodCategory = homeVodCategory,
                            homeSeriesCategory = homeSeriesCategory,
                            draftAutoplay = draftAutoplay,
                            draftTimeFormat = draftTimeFormat,
                            timeFormat = timeFormat,
                            draftShowClock = draftShowClock,
                            showClock = showClock,
                            draftPlayer = draftPlayer,
                            playerChoice = playerChoice,
                            draftHideSeconds = draftHideSeconds,
                            draftDeviceType = draftDeviceType,
                            deviceType = deviceType,
                            draftUiScale = draftUiScale,
                            uiScale = uiScale,
                            draftAutomaticSize = draftAutomaticSize,
                            automaticSize = automaticSize,
                            draftSettingsSize = draftSettingsSize,
                            draftSubtitlesEnabled = draftSubtitlesEnabled,
                            subtitlesEnabled = subtitlesEnabled,
                            draftSubtitlesSize = draftSubtitlesSize,
                            subtitlesSize = subtitlesSize,
                            draftSubtitlesColor = draftSubtitlesColor,
                            subtitlesColor = subtitlesColor,
                            draftSubtitlesBackground = draftSubtitlesBackground,
                            subtitlesBackground = subtitlesBackground,
                            settingsDialog = settingsDialog
                        )
                    }
                },
                onBack = remember { { settingsDialog.value = null } }
            )
        } else {
            // In a category dialog, a dismiss request does not close it and only focuses the
            // confirm button. For other titles, a dismiss closes the dialog without saving, and
            // the drafts are dropped.
            CompactAppDialog(
                onDismissRequest = remember(categoryDialog, confirmButtonFocus) { { if (categoryDialog) confirmCategoryDialog(confirmButtonFocus) else settingsDialog.value = null } },
                designHeight = if (subtitleSettingsDialog) 375f else if (title == "Device Type") 390f else 470f
            ) {
            // The dialog body, its OK and Cancel, and the save through saveAndClose are
            // SettingsDialogContent's; this class only seeds the drafts and frames the dialog. Its
            // own older body stands, not compiled, in World4KAppContentSettingsDialogBody.kt.
            SettingsDialogContent(
                subtitleSettingsDialog, title, categoryDialog, groups, draft, draftTimeFormat, draftShowClock,
                draftSettingsSize, draftAutomaticSize, draftUiScale, draftAutoplay, draftDeviceType,
                draftHideSeconds, draftPlayer, confirmButtonFocus, prefs, draftSubtitlesEnabled,
                draftSubtitlesSize, draftSubtitlesColor, draftSubtitlesBackground, homeVodCategory,
                homeSeriesCategory, timeFormat, showClock, playerChoice, deviceType, uiScale, automaticSize,
                subtitlesEnabled, subtitlesSize, subtitlesColor, subtitlesBackground, settingsDialog
            )()
        }
        }
    }

    /**
     * Only moves focus and never saves or closes, so leaving a category dialog takes an explicit
     * action on the focused control.
     */
    private fun confirmCategoryDialog(focusRequester: FocusRequester) {
        focusRequester.requestFocus()
    }
}

    /**
     * Shared save path that takes the draft and live states as parameters instead of class fields,
     * so any dialog body that holds them can call it.
     */
    internal fun saveAndClose(
        title: String,
        prefs: android.content.SharedPreferences,
        draft: MutableState<String>,
        homeVodCategory: MutableState<String>,
        homeSeriesCategory: MutableState<String>,
        draftAutoplay: MutableState<String>,
        draftTimeFormat: MutableState<String>,
        timeFormat: MutableState<String>,
        draftShowClock: MutableState<Boolean>,
        showClock: MutableState<Boolean>,
        draftPlayer: MutableState<String>,
        playerChoice: MutableState<String>,
        draftHideSeconds: MutableIntState,
        draftDeviceType: MutableState<String>,
        deviceType: MutableState<String>,
        draftUiScale: MutableFloatState,
        uiScale: MutableFloatState,
        draftAutomaticSize: MutableState<Boolean>,
        automaticSize: MutableState<Boolean>,
        draftSettingsSize: MutableIntState,
        draftSubtitlesEnabled: MutableState<Boolean>,
        subtitlesEnabled: MutableState<Boolean>,
        draftSubtitlesSize: MutableIntState,
        subtitlesSize: MutableIntState,
        draftSubtitlesColor: MutableIntState,
        subtitlesColor: MutableState<Int>,
        draftSubtitlesBackground: MutableIntState,
        subtitlesBackground: MutableState<Int>,
        settingsDialog: MutableState<String?>
    ) {
        // A title with no branch writes nothing, yet the dialog still closes below.
        when (title) {
            "Home VOD Category" -> {
                // The live state is set first, so the UI updates at once; apply() puts the value
                // into the in-memory preferences right away and writes it to disk in the
                // background.
                homeVodCategory.value = draft.value
                prefs.edit().putString("home_vod_category", draft.value).apply()
            }
            "Home Series Category" -> {
                homeSeriesCategory.value = draft.value
                prefs.edit().putString("home_series_category", draft.value).apply()
            }
            "Live Stream Format" -> {
                // No live state exists for this setting; the saved value is seen only when the
                // next dialog seeds its draft from prefs.
                prefs.edit().putString("live_stream_format", draftAutoplay.value).apply()
            }
            "Time Format" -> {
                timeFormat.value = draftTimeFormat.value
                prefs.edit().putString("setting_time_format", draftTimeFormat.value).apply()
            }
            "Show Clock" -> {
                showClock.value = draftShowClock.value
                prefs.edit().putBoolean("setting_show_clock", draftShowClock.value).apply()
            }
            "External Players" -> {
                playerChoice.value = draftPlayer.value
                prefs.edit().putString("external_player", draftPlayer.value).apply()
            }
            "Player Controls Auto-Hide" -> {
                // Also prefs-only; the next time the dialog opens, it reads this value back, or 5
                // if nothing has been saved.
                prefs.edit().putInt("player_controls_hide_seconds", draftHideSeconds.intValue).apply()
            }
            "Device Type" -> {
                deviceType.value = draftDeviceType.value
                // Device type, scale and automatic sizing are applied together, so the UI never
                // shows a new device type with the old scale.
                uiScale.floatValue = draftUiScale.floatValue
                automaticSize.value = draftAutomaticSize.value
                // One editor carries all four keys, so apply() stores them together; the settings
                // size has no live state and reaches the app only through prefs.
                prefs.edit()
                    .putInt("settings_size_v32", draftSettingsSize.intValue)
                    .putString("setting_device_type", draftDeviceType.value)
                    .putFloat("setting_ui_scale", uiScale.floatValue)
                    .putBoolean("setting_auto_fit", automaticSize.value)
                    .apply()
            }
            "Subtitle Settings" -> {
                // Size, colour and background come from the draft as they stand; only the seeding
                // at open clamped the size, and nothing here checks ranges.
                subtitlesEnabled.value = draftSubtitlesEnabled.value
                subtitlesSize.intValue = draftSubtitlesSize.intValue
                // The draft colour states are MutableIntState, but the live colour and background
                // are plain MutableState<Int>, so the value is boxed when assigned.
                subtitlesColor.value = draftSubtitlesColor.intValue
                subtitlesBackground.value = draftSubtitlesBackground.intValue
                prefs.edit()
                    .putBoolean("subtitles_enabled", draftSubtitlesEnabled.value)
                    .putInt("subtitles_size", draftSubtitlesSize.intValue)
                    .putInt("subtitles_color", draftSubtitlesColor.intValue)
                    .putInt("subtitles_background", draftSubtitlesBackground.intValue)
                    .apply()
            }
        }
        // Runs after every branch, and after none, so a call to saveAndClose always closes the
        // dialog.
        settingsDialog.value = null
    }
