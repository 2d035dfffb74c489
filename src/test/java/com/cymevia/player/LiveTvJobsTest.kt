/*
 * Drives the Live TV and Catch Up pages end to end under Robolectric, acting through Compose
 * semantics and raw key events and reading results back from prefs, the page state and the
 * player's media item. Each test first calls open, which starts StubServers, saves the fetched
 * playlist text, its URL and the HLS live format, runs any setup, shows the app on a page and
 * waits for a known title. key, player and page use the lateinit fields that open fills, so they
 * only work after it. close releases the scenario after every test.
 */
package com.cymevia.player

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Live TV and Catch Up jobs, run through the app behind the check with the IPTV provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTvJobsTest {
    /**
     * The empty rule attaches to whichever activity the scenario launches; StandardTestDispatcher
     * queues coroutines instead of running them at once, so progress only comes through waitUntil,
     * waitForIdle or clock advances.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Read through a getter on every use instead of being captured once when the test object is
     * built.
     */
    private val prefs get() = UnlockedApp.prefs
    /**
     * Filled by open from the pair that UnlockedApp.show returns; page holds the current page
     * name, and tests assign it to switch pages directly.
     */
    private lateinit var scenario: ActivityScenario<ComponentActivity>
    private lateinit var page: MutableState<String>
    /**
     * For example, live(101, "m3u8") ends in /live/demo/demo-pass/101.m3u8. The tests compare the
     * player's URI against the .m3u8 form, and favorites, locks and most saved last-channel values
     * against the default .ts form.
     */
    private fun live(id: Int, ext: String = "ts") = "${StubServers.PROVIDER}/live/demo/demo-pass/$id.$ext"

    /** A playlist the user loaded before (as the Playlist page saves it), then the app on [start]. */
    private fun open(start: String, playlist: String = "get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", setup: () -> Unit = {}) {
        StubServers.start()
        val url = "${StubServers.PROVIDER}/$playlist"
        // commit writes synchronously, so the saved playlist and format are in place before setup
        // and the activity read them.
        prefs.edit().putString("playlist", URL(url).readText()).putString("playlist_url", url).putString("live_stream_format", "HLS").commit()
        // Runs after the playlist is stored and before the app is shown, so any locks or PIN it
        // writes already apply on the first screen.
        setup()
        UnlockedApp.show(start).let { scenario = it.first; page = it.second }
        // Catch Up is ready once a programme title appears, every other page once a channel name
        // does; the 60 s bound covers loading the playlist.
        compose.waitUntil(60_000) { compose.onAllNodesWithText(if (start == "Catch Up") "Market Watch" else "Metro 24", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The guard covers a test that failed inside open before show assigned the scenario.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun key(code: Int, long: Boolean = false) {
        // The long form sends down, a second down with repeat count 1, then up: three events
        // instead of two, and the repeat is what marks a long press.
        val events = listOfNotNull(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1).takeIf { long }, KeyEvent(KeyEvent.ACTION_UP, code))
        // Keys go to the window in front: an open dialog, else the activity.
        events.forEach { event ->
            scenario.onActivity { ShadowDialog.getLatestDialog()?.takeIf { d -> d.isShowing }?.dispatchKeyEvent(event) ?: it.dispatchKeyEvent(event) }
            // Each event settles before the next one, so a dialog that opens on key down receives
            // the matching up.
            compose.waitForIdle()
        }
    }

    private fun player(): Player? {
        var found: Player? = null
        // onActivity runs the block on the main thread and returns once it is done, so found is
        // set by the next line; the last PlayerView in the view tree wins, and the result is null
        // when there is none.
        scenario.onActivity { found = UnlockedApp.views(it.window.decorView).filterIsInstance<PlayerView>().lastOrNull()?.player }
        return found
    }

    /**
     * Null when there is no player or no current item, which is why later waits poll for it.
     */
    private fun playing() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun browseGroupsPreviewInfoFavoriteAndBackToGroups() {
        open("Live TV")
        compose.onNodeWithTag("live_group_News").performClick()
        // The group is applied once a Sports channel has dropped out of the list.
        compose.waitUntil { compose.onAllNodesWithText("Arena Sports").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("live_channel_name_3", useUnmergedTree = true).assertTextEquals("Metro 24")
        compose.onNodeWithText("Harbor News HD").performClick()
        compose.waitForIdle()
        // The preview plays the shared player in the chosen stream format; the card shows quality and archive.
        assertEquals(live(101, "m3u8"), playing())
        compose.onNodeWithText("Catch Up • 3 days").assertExists()
        compose.onNodeWithText("HD").assertExists()
        // Left from the channel list returns to the chosen group.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Focus moves after the key is handled, so this polls; runCatching turns a failed focus
        // assertion into false.
        compose.waitUntil { runCatching { compose.onNodeWithTag("live_group_News").assertIsFocused() }.isSuccess }
        compose.onNodeWithText("EPG").performClick()
        // The guide dialog is ready only when Close shows and the Loading… text is gone.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Close").fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("Loading…").fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodesWithText(" - ", substring = true).fetchSemanticsNodes().isNotEmpty()) // guide rows
        compose.onNodeWithText("Close").performClick()
        compose.onAllNodesWithText("Favorite")[1].performClick()
        compose.onNodeWithText("Favorited").assertExists()
        // The favorite is stored in the .ts form, although the preview played the .m3u8 one.
        assertTrue(prefs.getStringSet("favorites", emptySet())!!.any { it.endsWith("/live/demo/demo-pass/101.ts") })
        // Off the page, the preview stops.
        val shared = player()!!
        assertTrue(shared.playWhenReady)
        page.value = "Home"
        compose.waitForIdle()
        assertFalse(shared.playWhenReady)
    }

    @Test
    fun fullScreenDeckWalksChannelsBouquetsGroupsAndPlaysARow() {
        open("Live TV")
        compose.onNodeWithText("Harbor News HD").performClick()
        compose.onNodeWithText("Play").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("live_now_title").assertExists()
        // The sidebar's rows are built off the main thread; each step waits for them as the eye would.
        fun rows(title: String, row: String) = compose.waitUntil {
            listOf(title, row).all { compose.onAllNodesWithText(it, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER) // the focused Channels button opens the sidebar
        rows("←  Bouquets", "Little Stars")
        // The sidebar walks outward: Left from channels goes to bouquets, and Left again goes to
        // the groups and sources list.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        rows("←  Groups", "Sports")
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        rows("Groups", "Current playlist")
        key(KeyEvent.KEYCODE_DPAD_CENTER) // the only source
        rows("←  Groups", "Sports")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER) // Sports
        rows("←  Bouquets", "Arena Sports 2")
        // Center plays the row that has focus in the Sports list, which the next wait expects to
        // be stream 201.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntil(60_000) { playing() == live(201, "m3u8") }
        // The saved last channel keeps the .ts form, while the player got the .m3u8 one.
        assertEquals(live(201), prefs.getString("live_last_channel_url", ""))
        // Back closes the sidebar, then the player; the page focuses the channel that played.
        repeat(3) { if (compose.onAllNodesWithTag("video_player").fetchSemanticsNodes().isNotEmpty()) key(KeyEvent.KEYCODE_BACK) }
        compose.waitUntil { runCatching { compose.onAllNodesWithText("Arena Sports")[0].assertIsFocused() }.isSuccess }
    }

    @Test
    fun zapAsksThePinForALockedChannelAndWrapsAround() {
        open("Live TV") {
            // The lock key is the kind, the target type and the URL-encoded .ts URL joined by "|".
            prefs.edit().putBoolean("parental_enabled_v3", true).putStringSet("control_locked_v1", setOf("Live|Item|" + Uri.encode(live(102)))).commit()
            ContentControlStore(prefs).createPin("123456")
        }
        compose.onNodeWithText("Harbor News HD").performClick()
        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithTag("video_player").performClick() // a tap hides the controls
        // Down zaps from 101 to 102, the locked channel, so the PIN prompt appears instead of
        // playback.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.onNodeWithText("Enter the 6-digit PIN").assertExists()
        // Nothing is saved while the PIN is pending: the last channel is still 101.
        assertEquals(live(101), prefs.getString("live_last_channel_url", ""))
        listOf("1", "2", "3", "4", "5", "6", "OK").forEach { compose.onNodeWithText(it).performClick() }
        compose.waitUntil(60_000) { playing() == live(102, "m3u8") }
        key(KeyEvent.KEYCODE_DPAD_UP)
        // From 102 the first Up reaches 101 and the second wraps around to 301.
        key(KeyEvent.KEYCODE_DPAD_UP) // before the first channel comes the last
        compose.waitUntil(60_000) { playing() == live(301, "m3u8") }
        assertEquals(live(301), prefs.getString("live_last_channel_url", ""))
        val history = org.json.JSONArray(prefs.getString("history_sources_v2", "[]"))
        // History lists the newest entry first: 301, then 101, then 102.
        assertEquals(listOf(301, 101, 102).map { live(it) }, (0 until 3).map { history.getJSONObject(it).getString("url") })
    }

    @Test
    fun qualityFallsBackAfterAnErrorAndThePanelOffersTheOpenVariants() {
        open("Live TV", "playlists/quality.m3u") {
            prefs.edit().putBoolean("parental_enabled_v3", true)
                .putStringSet("control_locked_v1", setOf("Live|Item|" + Uri.encode(live(102, "m3u8")))).commit()
        }
        compose.onNodeWithText("Harbor News FHD").performClick()
        compose.onNodeWithText("Play").performClick()
        // The FHD stream is gone (404): the automatic quality steps down to HD once the player reports the error.
        compose.waitUntil(60_000) {
            // The player and the screen run on separate clocks, so each poll advances both by 500
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the player's clock
            compose.mainClock.advanceTimeBy(500) // the screen's, which polls the player
            // In this playlist the saved last channel is compared in its .m3u8 form.
            prefs.getString("live_last_channel_url", "") == live(101, "m3u8")
        }
        // The controls may have hidden themselves by now; a tap brings them back.
        if (compose.onAllNodesWithText("Quality").fetchSemanticsNodes().isEmpty()) compose.onNodeWithTag("video_player").performClick()
        compose.onNodeWithText("Quality").performClick()
        // The locked SD variant is left out.
        listOf("Auto", "Full HD", "HD").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("SD").assertDoesNotExist()
        compose.onNodeWithText("Full HD").performClick()
        // Choosing Full HD switches playback and saves 109 as the last channel.
        compose.waitUntil(60_000) { prefs.getString("live_last_channel_url", "") == live(109, "m3u8") }
    }

    @Test
    fun theArchiveThatCatchUpConfirmsShowsOnLiveTv() {
        // This playlist marks no archive; only the provider's inventory has one for Harbor News HD.
        open("Catch Up", "playlists/quality.m3u")
        page.value = "Live TV"
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Harbor News HD").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Harbor News HD").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Catch Up • 3 days").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun longOkOnAChannelAndLongPressOnAGroupHandTheTargetsToManagement() {
        open("Live TV")
        compose.onNodeWithTag("live_group_News").performTouchInput { longClick() }
        compose.onNodeWithText("Lock").performClick()
        assertTrue(ContentControlStore(prefs).isLocked("Live", "Group", "News"))
        key(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Metro 24").performClick()
        key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
        compose.onNodeWithText("Hide").performClick()
        assertTrue(ContentControlStore(prefs).isHidden("Live", "Item", live(103)))
    }

    /** Lets the stand-in's short archive media play to its end, which closes the player. */
    private fun playToEnd() = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodesWithTag("catchup_page").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun catchUpPlaysAProgrammeAndRecentTimeFromTheArchiveAndGoesBackToLive() {
        open("Catch Up")
        compose.onNodeWithText("Catch Up • 3 channels").assertExists()
        // Live jumps to Live TV, plays the channel there and changes page.value.
        compose.onNodeWithText("Live").performClick()
        compose.waitUntil(60_000) { playing() == live(101, "m3u8") }
        assertEquals("Live TV", page.value)
        key(KeyEvent.KEYCODE_BACK)
        // After Back, the page is set to Catch Up again directly.
        page.value = "Catch Up"
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Market Watch", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Market Watch", substring = true)[0].performClick()
        compose.onNodeWithText("Harbor News HD • Market Watch").assertExists()
        compose.waitUntil(60_000) { playing() != null }
        // The 30 after the password is the programme's length in minutes, followed by its start as
        // date:hour-minute and the stream id.
        assertTrue(playing()!!, Regex(".*/timeshift/demo/demo-pass/30/\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}/101\\.ts").matches(playing()!!))
        playToEnd()
        // The 1h button is only clicked once it is enabled.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("1h") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1h").performClick()
        compose.onNodeWithText("Harbor News HD • Replay 1h").assertExists()
        compose.waitUntil(60_000) { playing() != null }
        // A one-hour replay carries 60 as its minutes.
        assertTrue(playing()!!, playing()!!.contains("/timeshift/demo/demo-pass/60/"))
        playToEnd()
        // Back on Live TV, Play shows the previewed channel, not the archive item played last.
        page.value = "Live TV"
        compose.onNodeWithText("Play").performClick()
        compose.onNodeWithTag("live_now_title").assertTextEquals("Harbor News HD")
    }
}
