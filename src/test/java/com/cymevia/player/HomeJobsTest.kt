/*
 * Opens the app already past the access check with UnlockedApp.show at a chosen page, then drives
 * the home screen as a user or remote would. It covers tile navigation and focus, the clock and
 * its settings, the weather cell, the Xtream expiry carousel, the update badge and the exit
 * dialog. Results are read from the page state that show returns, from on-screen text, or from the
 * activity.
 */
package com.cymevia.player

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.cymevia.player.SettingsTestSupport.press
import com.cymevia.player.SettingsTestSupport.waitFor
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home page's jobs, each run as a user would behind the access check, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    // Effects resume on the main thread after their background work, as the app's dispatcher does.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Waits for a node with this exact text, or containing it when substring is true.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitFor(hasText(text, substring))

    /**
     * True when no node carries the text; used to wait for a dialog to close.
     */
    private fun gone(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

    /** The stand-in provider's active account and its expired one, both selected as the Playlist page leaves them. */
    private fun selectProviderSources() {
        // Builds an M3U-plus Xtream URL whose password is the user name plus "-pass"; for example,
        // demo gives demo-pass.
        val url = { user: String -> "${StubServers.PROVIDER}/get.php?username=$user&password=$user-pass&type=m3u_plus&output=ts" }
        val sources = listOf(
            SavedSource("Demo", "Xtream Codes", url("demo"), "11111111-1111-4111-8111-111111111111"),
            SavedSource("Lapsed", "Xtream Codes", url("lapsed"), "22222222-2222-4222-8222-222222222222"),
        )
        saveSources(UnlockedApp.context, sources)
        // Both sources are selected and multi-playlist mode is on, so the expiry carousel has two
        // entries.
        UnlockedApp.prefs.edit().putStringSet("multi_playlist_ids_v1", sources.map { it.id }.toSet())
            .putBoolean("multi_playlist_enabled_v1", true).commit()
    }

    /**
     * The Exit tile is the sign that the home tiles are drawn; the exit test also clicks it.
     */
    private val homeTile = hasText("Exit").and(hasClickAction())

    @Test
    fun tilesActionsAndSettingsOpenTheirPagesAndTheRemoteStartsOnLive() {
        // A television has no touch screen: its window starts out of touch mode, as the remote needs.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (scenario, page) = UnlockedApp.show("Home")
        // Focus starts on the Live tile.
        compose.waitFor(hasText("Live", substring = true).and(isFocused()))
        scenario.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.waitForIdle()
        compose.onNode(hasText("Movies", substring = true).and(hasClickAction())).assertIsFocused()
        scenario.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForIdle()
        assertEquals("Movies", page.value)
        // Each pair is a tile's label and the page it opens. The page is reset to Home first, so
        // every click starts from the home screen.
        for ((tile, opened) in listOf("Live" to "Live TV", "Series" to "Series", "Playlist" to "Playlist", "Catch Up" to "Catch Up", "Favorite" to "Favorites")) {
            page.value = "Home"
            compose.waitFor(homeTile)
            compose.onNode(hasText(tile, substring = true).and(hasClickAction())).performClick()
            compose.waitForIdle()
            assertEquals(opened, page.value)
        }
        page.value = "Home"
        compose.waitFor(homeTile)
        // The settings entry has no text, only a content description.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForIdle()
        assertEquals("Settings", page.value)
    }

    @Test
    fun statusBarClockShowsTheTimeIn24Hours() {
        UnlockedApp.show("Home")
        compose.waitFor(homeTile)
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        // The minute can turn between drawing and checking, so both the current and the previous
        // minute are accepted.
        val shown = setOf(format.format(Date(now)), format.format(Date(now - 60_000)))
        compose.waitFor(SemanticsMatcher("clock") { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text in shown } })
    }

    /**
     * Matches text such as 07:45 PM: a two-digit hour and minute followed by AM or PM.
     */
    private val clock12 = SemanticsMatcher("12-hour clock") { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.matches(Regex("\\d{2}:\\d{2} (AM|PM)")) }
    }

    @Test
    fun theClockFollowsItsTimeFormatAndShowClockSettings() {
        UnlockedApp.prefs.edit().putString("setting_time_format", "12 hours").commit()
        val (first, _) = UnlockedApp.show("Home")
        compose.waitFor(clock12)
        // The first activity is closed so the second launch reads the changed setting on a new
        // screen.
        first.close()
        UnlockedApp.prefs.edit().putBoolean("setting_show_clock", false).commit()
        UnlockedApp.show("Home")
        compose.waitFor(homeTile)
        // With the clock off, no 12-hour time appears anywhere.
        assertTrue(compose.onAllNodes(clock12).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun weatherCellSearchesACityAndShowsItsForecastInEitherUnit() {
        UnlockedApp.show("Home")
        compose.waitFor(homeTile)
        compose.onNodeWithTag("home_weather").assertTextContains("Choose city").performClick()
        waitForText("Search city")
        compose.onNode(hasSetTextAction()).performTextReplacement("Os")
        // A two-letter query leaves Search disabled; four letters enable it.
        compose.onNodeWithText("Search").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Oslo")
        compose.onNodeWithText("Search").assertIsEnabled().performClick()
        waitForText("Oslo, Norway")
        compose.onNodeWithText("Oslo, Norway").performClick()
        // -3.4 °C at the stand-in's Oslo, shown in the default unit.
        compose.waitFor(hasText("❄ 26°F").and(hasText("Oslo, Norway")))
        compose.onNodeWithTag("home_weather").performClick()
        waitForText("°C")
        compose.onNodeWithText("°C").performClick()
        compose.onNodeWithText("Back").performClick()
        // In °C the same reading shows as -3, which is -3.4 rounded; in °F it was 25.88 rounded to
        // 26.
        compose.waitFor(hasText("❄ -3°C").and(hasText("Oslo, Norway")))
    }

    @Test
    fun expiryCarouselAndDialogShowEachXtreamSourcesExpiry() {
        selectProviderSources()
        UnlockedApp.show("Home")
        compose.waitFor(hasText("Demo  1/2"))
        // Days left round up: the account ends 30 days after the provider answered, a moment after this screen's clock.
        compose.onNodeWithTag("expiry_current").assert(hasText("30 days left").or(hasText("31 days left")))
        // The carousel labels each source with its position out of the selected count.
        compose.onNodeWithTag("expiry_next").performClick()
        compose.onNodeWithTag("expiry_current").assertTextContains("Lapsed  2/2").assertTextContains("Expired")
        compose.onNodeWithTag("expiry_current").performClick()
        waitForText("Playlist expiry")
        compose.onNodeWithText("Content Subscription Expiry").assertExists()
        // The check mark sits on the source the carousel was showing when the dialog opened.
        compose.onNodeWithText("Lapsed  ✓").assertExists()
        // Picking a source in the dialog closes it and brings that source back into the carousel.
        compose.onNodeWithText("Demo").performClick()
        compose.waitUntil(60_000) { gone("Playlist expiry") }
        compose.onNodeWithTag("expiry_current").assertTextContains("Demo  1/2")
    }

    @Test
    fun updateBadgeOpensTheReleaseAndItsDownloadIsVerifiedBeforeInstalling() {
        UnlockedApp.show("Home")
        waitForText("↓ New update", substring = true)
        compose.onNodeWithText("↓ New update", substring = true).performClick()
        waitForText("Version 1.1")
        compose.onNodeWithText("Faster start and a clearer home screen.").assertExists()
        compose.onNodeWithText("Download").performClick()
        // Package and version are read from the downloaded APK; its signer cannot be read under
        // Robolectric, and the code refuses a release whose signer it cannot read.
        waitForText("[CERTIFICATE_READ]", substring = true)
        compose.onNodeWithText("Install update").assertDoesNotExist()
        // The refused release leaves nothing in the updates folder.
        assertTrue(File(UnlockedApp.context.filesDir, "updates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun exitTileAsksFirstThenStaysOrFinishes() {
        val (scenario, _) = UnlockedApp.show("Home")
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        compose.waitFor(homeTile)
        compose.onNode(homeTile).performClick()
        waitForText("Exit WORLD 4K PLAYER?")
        // "No, Stay" closes the dialog and keeps the activity running; "Yes, Exit" below finishes
        // it.
        compose.onNodeWithText("No, Stay").performClick()
        compose.waitUntil(60_000) { gone("Exit WORLD 4K PLAYER?") }
        assertFalse(activity.isFinishing)
        compose.onNode(homeTile).performClick()
        waitForText("Yes, Exit")
        compose.onNodeWithText("Yes, Exit").performClick()
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }
}
