// Not compiled (listed in build/not-compiled.txt). These are the first commit's own lines of the
// dialog body of World4KAppContentSettings (its CompactAppDialog content, after the drafts are
// seeded), kept verbatim. They are the older version of the body that SettingsDialogContent now
// renders for that class: they call four composables that exist nowhere in the project
// (CategoryFilterBox, SettingDialogContent, FlatDeviceTypeSettings, CompactAppActions) and store
// values the rest of the code does not read ("24 Hour"/"12 Hour" where the clock reads "24 hours",
// "HLS / M3U8"/"TS" where liveStreamUrl reads "HLS"/"MPEG-TS", 2..8 s auto-hide, settings size
// 70..160 where savedSettingsSize keeps 100..140). The built copy is SettingsDialogContent.
            Text(
                text = title,
                fontSize = 23.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
                modifier = Modifier.fillMaxWidth()
            )

            /**
             * The area under the title holds either the category picker or the editor for the
             * setting named by the title; a title with no matching branch leaves it empty.
             */
            Box(modifier = Modifier.fillMaxWidth()) {
                // In category mode the choice goes only into the draft; nothing is saved until the
                // confirm button is pressed.
                if (categoryDialog) {
                    // Each editor writes only to its draft holder. The auto-hide text is parsed
                    // from its first word, so "4 Seconds" gives 4, and unparsable text gives 5,
                    // kept within 2..8. The UI scale is kept within 0.65..1.50 and the settings
                    // size within 70..160. The live stream format choice is stored in
                    // draftAutoplay.
                    CategoryFilterBox(
                        selected = draft.value,
                        groups = groups,
                        onSelected = remember(draft) { { selected: String -> draft.value = selected } }
                    )
                } else when (title) {
                    "Time Format" -> SettingDialogContent(
                        options = listOf("24 Hour", "12 Hour"),
                        selected = draftTimeFormat.value,
                        onSelected = remember(draftTimeFormat) { { selected: String -> draftTimeFormat.value = selected } }
                    )
                    "Show Clock" -> SettingDialogContent(
                        options = listOf("On", "Off"),
                        selected = if (draftShowClock.value) "On" else "Off",
                        onSelected = remember(draftShowClock) { { selected: String -> draftShowClock.value = selected == "On" } }
                    )
                    "External Players" -> SettingDialogContent(
                        options = listOf("World 4K Player", "VLC Player", "MX Player"),
                        selected = draftPlayer.value,
                        onSelected = remember(draftPlayer) { { selected: String -> draftPlayer.value = selected } }
                    )
                    "Player Controls Auto-Hide" -> SettingDialogContent(
                        options = listOf("2 Seconds", "3 Seconds", "4 Seconds", "5 Seconds", "6 Seconds", "7 Seconds", "8 Seconds"),
                        selected = "${draftHideSeconds.intValue} Seconds",
                        onSelected = remember(draftHideSeconds) {
                            { selected: String ->
                                draftHideSeconds.intValue = selected.substringBefore(" ").toIntOrNull()?.coerceIn(2, 8) ?: 5
                            }
                        }
                    )
                    "Device Type" -> FlatDeviceTypeSettings(
                        selected = draftDeviceType.value,
                        uiScale = draftUiScale.floatValue,
                        automaticSize = draftAutomaticSize.value,
                        settingsSize = draftSettingsSize.intValue,
                        onSelected = remember(draftDeviceType) { { selected: String -> draftDeviceType.value = selected } },
                        onUiScaleChange = remember(draftUiScale) { { value: Float -> draftUiScale.floatValue = value.coerceIn(0.65f, 1.50f) } },
                        onAutomaticSizeChange = remember(draftAutomaticSize) { { value: Boolean -> draftAutomaticSize.value = value } },
                        onSettingsSizeChange = remember(draftSettingsSize) { { value: Int -> draftSettingsSize.intValue = value.coerceIn(70, 160) } }
                        ,
                        onAutoSettingsSizeChange = remember(draftSettingsSize) { { value: Int -> draftSettingsSize.intValue = value.coerceIn(70, 160) } }
                    )
                    "Live Stream Format" -> SettingDialogContent(
                        options = listOf("Auto", "HLS / M3U8", "TS"),
                        selected = draftAutoplay.value,
                        onSelected = remember(draftAutoplay) { { selected: String -> draftAutoplay.value = selected } }
                    )
                    else -> Unit
                }
            }

            /**
             * A small gap separates the setting content from the action row.
             */
            Spacer(modifier = Modifier.height(4.dp))
            /**
             * "Save" and a 210 dp button are used for the subtitle dialog, "OK" and 150 dp for all
             * others. Only the category dialog hands the button a focus requester. Confirming
             * passes every draft, together with its saved state holder and the preferences, to
             * saveAndClose, which stores the draft that matches the title and closes the dialog.
             */
            CompactAppActions(
                confirmText = if (subtitleSettingsDialog) "Save" else "OK",
                confirmFocusRequester = if (categoryDialog) confirmButtonFocus else null,
                confirmModifier = if (subtitleSettingsDialog) Modifier.width(210.dp) else Modifier.width(150.dp),
                onConfirm = {
                    saveAndClose(
                        title, prefs, draft, homeVodCategory, homeSeriesCategory, draftAutoplay, draftTimeFormat,
                        timeFormat, draftShowClock, showClock, draftPlayer, playerChoice, draftHideSeconds,
                        draftDeviceType, deviceType, draftUiScale, uiScale, draftAutomaticSize, automaticSize,
                        draftSettingsSize, draftSubtitlesEnabled, subtitlesEnabled, draftSubtitlesSize, subtitlesSize,
                        draftSubtitlesColor, subtitlesColor, draftSubtitlesBackground, subtitlesBackground, settingsDialog
                    )
                }
            )
