/*
 * Drives the Settings page through Compose UI tests under Robolectric. The SettingsTestSupport
 * helpers open a tile, click inside the open dialog, press keys and wait. Each test opens the app
 * through UnlockedApp.show and wraps it in use, so the activity closes when the test ends, and
 * tests that need the provider's catalog call selectProviderSources before showing. Results are
 * checked in shared preferences directly and in the Home and Live TV pages the settings change.
 */
package com.cymevia.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymevia.player.SettingsTestSupport.clickInDialog
import com.cymevia.player.SettingsTestSupport.inDialog
import com.cymevia.player.SettingsTestSupport.openSetting
import com.cymevia.player.SettingsTestSupport.press
import com.cymevia.player.SettingsTestSupport.waitFor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings page (area G): its tiles, dialogs, language, hidden pages, hidden content and sort screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * An empty rule with the StandardTestDispatcher as its effect context; the activity comes from
     * UnlockedApp.show.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads UnlockedApp.prefs afresh.
     */
    private val prefs get() = UnlockedApp.prefs

    @Test
    fun eachSettingsTileOpensItsDialog() {
        val (app, _) = UnlockedApp.show("Settings")
        app.use {
            // Each pair names a tile and a line that only its dialog shows; after BACK that line
            // must be gone, and the tile name is the assertion message.
            listOf(
                "Time Format" to "24 hour format", "Live Stream Format" to "MPEG-TS", "Device Type" to "Tablet",
                "Subtitle Settings" to "Text color", "External Players" to "VLC Player", "Show Clock" to "Enabled",
                "Player Controls Auto-Hide" to "10 seconds", "Parental Control" to "DISABLED  •  OFF",
                "Change Language" to "Deutsch", "Live Channel Sort" to "Order by name",
                "Hide Live Categories" to "No content available", "VOD Category Sort" to "Close",
            ).forEach { (tile, line) ->
                compose.openSetting(tile)
                compose.waitFor(inDialog(line), 5_000)
                app.press(KeyEvent.KEYCODE_BACK)
                compose.waitForIdle()
                assertTrue(tile, compose.onAllNodes(inDialog(line)).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test
    fun settingsDialogSavesOnOkAndCancelDiscardsTheDraft() {
        val (app, _) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Time Format")
            compose.clickInDialog("12 hour format")
            // Cancel discards the draft choice, so the key is never written.
            compose.clickInDialog("Cancel")
            assertFalse(prefs.contains("setting_time_format"))
            compose.openSetting("Time Format")
            compose.onNode(inDialog("24 hour format")).assertExists()
            compose.clickInDialog("12 hour format")
            compose.clickInDialog("OK")
            // The stored value is 12 hours, not the label 12 hour format.
            assertEquals("12 hours", prefs.getString("setting_time_format", null))
        }
    }

    @Test
    fun eachSettingsDialogWritesItsPreferences() {
        // Selecting the provider's sources gives the Home VOD Category dialog categories such as
        // Action.
        SettingsTestSupport.selectProviderSources()
        val (app, _) = UnlockedApp.show("Settings")
        app.use {
            // Opens a tile, clicks each pick in order, then confirms with OK unless another button
            // is named.
            fun choose(tile: String, vararg picks: String, confirm: String = "OK") {
                compose.openSetting(tile)
                picks.forEach { compose.clickInDialog(it) }
                compose.clickInDialog(confirm)
            }
            choose("Live Stream Format", "MPEG-TS")
            choose("External Players", "VLC Player")
            choose("Player Controls Auto-Hide", "10 seconds")
            choose("Show Clock", "Disabled")
            choose("Device Type", "TV", "+")
            // The subtitle dialog confirms with Save instead of OK.
            choose("Subtitle Settings", "Yellow", "Shadow", confirm = "Save")
            compose.openSetting("Home VOD Category")
            compose.waitFor(inDialog("Action"))
            compose.clickInDialog("Action")
            compose.clickInDialog("OK")
            assertEquals("MPEG-TS", prefs.getString("live_stream_format", null))
            assertEquals("VLC Player", prefs.getString("external_player", null))
            assertEquals(10, prefs.getInt("player_controls_hide_seconds", 0))
            assertFalse(prefs.getBoolean("setting_show_clock", true))
            assertEquals("TV", prefs.getString("setting_device_type", null))
            assertEquals(1.1f, prefs.getFloat("setting_ui_scale", 0f), 0.001f)
            assertFalse(prefs.getBoolean("setting_auto_fit", true))
            assertEquals(120, prefs.getInt("settings_size_v32", 0))
            // The stored colors are compared to the exact ints the two picks write.
            assertEquals(0xFFFFEB3B.toInt(), prefs.getInt("subtitles_color", 0))
            assertEquals(0x99000000.toInt(), prefs.getInt("subtitles_background", 0))
            assertEquals("Action", prefs.getString("home_vod_category", null))
        }
    }

    @Test
    fun externalPlayerGetsTheOpenedChannelWhileItsAppIsInstalled() {
        SettingsTestSupport.selectProviderSources()
        // Live channels play as HLS, a live window that does not end as the short stand-in file would.
        prefs.edit().putString("external_player", "VLC Player").putString("live_stream_format", "HLS").commit()
        val vlc = ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity")
        val packages = shadowOf(UnlockedApp.context.packageManager)
        packages.addActivityIfNotPresent(vlc)
        packages.addIntentFilterForActivity(vlc, IntentFilter(Intent.ACTION_VIEW, "video/*").apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        // The shadow application records activities started from the app's context.
        val started = shadowOf(UnlockedApp.context as Application)
        val (app, _) = UnlockedApp.show("Live TV")
        app.use {
            compose.waitFor(hasText("Metro 24"))
            compose.onNodeWithText("Metro 24").performClick()
            compose.onNodeWithText("Play").performClick()
            // Polled because the intent is sent only after the Play click has been handled.
            compose.waitUntil(60_000) { started.peekNextStartedActivity() != null }
            val intent = started.nextStartedActivity
            // The intent is addressed to the player's package explicitly.
            assertEquals(Intent.ACTION_VIEW to "org.videolan.vlc", intent.action to intent.`package`)
            assertEquals("${StubServers.PROVIDER}/live/demo/demo-pass/103.ts", intent.dataString)
            // While the external player takes the stream, the built-in player stays closed.
            compose.onNodeWithTag("video_player").assertDoesNotExist()
            // Without the app the built-in player plays.
            packages.removeActivity(vlc)
            compose.onNodeWithText("Play").performClick()
            compose.waitFor(hasTestTag("video_player"))
            // After the app is removed no further activity is started.
            assertNull(started.nextStartedActivity)
        }
    }

    @Test
    fun languagePickerSavesTheLanguageAndSwitchesTheTexts() {
        val (app, _) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Change Language")
            // The picker offers 23 languages.
            assertEquals(23, getHomeLanguages().size)
            // OK on the name moves to its box; OK on the box picks the language.
            compose.clickInDialog("Deutsch")
            // DPAD_CENTER on the focused box picks the language, and the dialog title in German
            // must not be showing.
            app.press(KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForIdle()
            compose.onNode(inDialog("Sprache ändern")).assertDoesNotExist()
            compose.clickInDialog("OK")
            assertEquals("Deutsch", prefs.getString("language", null))
            // The tiles' texts switch to German after OK.
            compose.onNodeWithTag("setting_Change Language").assertExists().assertTextContains("Sprache ändern")
            compose.onNodeWithTag("setting_Parental Control").assertTextContains("Kindersicherung")
            // Texts that switch on the language code follow too.
            compose.openSetting("Device Type")
            compose.waitFor(inDialog("Größe der Einstellungen"), 5_000)
        }
    }

    @Test
    fun hidePageTilesHideAndShowTheHomeTiles() {
        val (app, page) = UnlockedApp.show("Settings")
        app.use {
            // These tiles switch at once, without a dialog, and a check mark is appended to the
            // tile text.
            compose.openSetting("Hide Movies Page")
            compose.onNodeWithTag("setting_Hide Movies Page").assertTextContains("Hide Movies Page  ✓")
            assertTrue(prefs.getBoolean("hide_movies_page", false))
            page.value = "Home"
            compose.waitFor(hasText("Watch live channels"))
            // The Movies tile on Home disappears while the page is hidden and returns once the
            // tile is switched off.
            compose.onNodeWithText("Browse all movies").assertDoesNotExist()
            page.value = "Settings"
            compose.openSetting("Hide Movies Page")
            assertFalse(prefs.getBoolean("hide_movies_page", true))
            page.value = "Home"
            compose.waitFor(hasText("Browse all movies"))
        }
    }

    @Test
    fun hiddenContentDialogListsHiddenGroupsAndItemsAndRestoresOne() {
        SettingsTestSupport.selectProviderSources()
        // A group is hidden by its name and an item by its stream URL.
        SettingsTestSupport.controls {
            toggleHidden(ManageTarget("Live", "Group", "Sports", "Sports", emptyList()))
            toggleHidden(ManageTarget("Live", "Item", "${StubServers.PROVIDER}/live/demo/demo-pass/103.ts", "Metro 24", emptyList()))
        }
        val (app, page) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Hide Live Categories")
            compose.onNode(inDialog("Sports")).assertExists()
            compose.onNode(inDialog("Metro 24")).assertExists()
            // The first Restore button belongs to the Sports row, so only Sports comes back while
            // Metro 24 stays hidden.
            compose.onAllNodes(inDialog("Restore"))[0].performClick()
            compose.waitForIdle()
            compose.onNode(inDialog("Sports")).assertDoesNotExist()
            compose.onNode(inDialog("Metro 24")).assertExists()
            compose.clickInDialog("Close")
            page.value = "Live TV"
            compose.waitFor(hasText("Arena Sports"))
            compose.onNodeWithText("Metro 24").assertDoesNotExist()
            // Opening the demo folder shows the Sports group again.
            compose.onNodeWithTag(demoGroup("")).performClick()
            compose.waitFor(hasTestTag(demoGroup("Sports")))
        }
    }

    @Test
    fun categorySortMovesAreSavedAndOrderTheLiveGroups() {
        SettingsTestSupport.selectProviderSources()
        val (app, page) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Live Category Sort")
            compose.waitFor(inDialog("News"))
            // The down arrow on the row of News.
            val row = compose.onNode(inDialog("News")).fetchSemanticsNode().boundsInRoot
            // Finds the ↓ arrow whose vertical centre lies within the News row. If none does,
            // indexOfFirst gives -1 and the lookup on the next line fails.
            compose.onAllNodes(inDialog("↓")).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
                .let { compose.onAllNodes(inDialog("↓"))[it].performClick() }
            compose.clickInDialog("Close")
            // The order is stored in control_order_v1 as a JSON object whose Live|Group value is
            // itself a JSON array string.
            val saved = JSONArray(JSONObject(prefs.getString("control_order_v1", "{}")!!).getString("Live|Group"))
            val order = (0 until saved.length()).map { saved.getString(it) }
            // After moving News down, the group now above it in the saved order must be drawn
            // above it on Live TV.
            val above = order[order.indexOf("News") - 1]
            page.value = "Live TV"
            compose.waitFor(hasTestTag(demoGroup("")))
            compose.onNodeWithTag(demoGroup("")).performClick()
            compose.waitFor(hasTestTag(demoGroup("News")))
            fun top(group: String) = compose.onNodeWithTag(demoGroup(group)).fetchSemanticsNode().boundsInRoot.top
            assertTrue(top(above) < top("News"))
        }
    }

    @Test
    fun favoriteLiveChannelsSortOrdersTheFavoriteGroup() {
        SettingsTestSupport.selectProviderSources()
        // Favorites are stored as the stream URLs of channels 103 and 201.
        prefs.edit().putStringSet("favorites", setOf(103, 201).map { "${StubServers.PROVIDER}/live/demo/demo-pass/$it.ts" }.toSet()).commit()
        val (app, page) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Favorite Live Channels Sort")
            compose.waitFor(inDialog("Arena Sports"))
            // The up arrow of the second favorite, Arena Sports, below Metro 24.
            compose.onAllNodes(inDialog("↑"))[1].performClick()
            compose.clickInDialog("Close")
            page.value = "Live TV"
            compose.waitFor(hasTestTag("live_group_Favorite"))
            compose.onNodeWithTag("live_group_Favorite").performClick()
            // With the unmerged tree, the name tagged live_channel_name_1 must read Arena Sports
            // once the move has been applied.
            compose.waitUntil(60_000) { runCatching { compose.onNodeWithTag("live_channel_name_1", true).assertTextEquals("Arena Sports") }.isSuccess }
        }
    }

    /** The tag of the demo panel's folder in the Live TV groups ("") or of one of its groups. */
    private fun demoGroup(group: String) = if (group.isEmpty()) "live_group_playlist-source:${SettingsTestSupport.DEMO_ID}"
    else "live_group_playlist-category:${SettingsTestSupport.DEMO_ID}:$group"
}
