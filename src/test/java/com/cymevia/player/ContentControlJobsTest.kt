/*
 * Drives parental control, per-channel management and global search through the UI, using
 * UnlockedApp and the SettingsTestSupport helpers, then checks the outcome in the shared
 * preferences or in a fresh ContentControlStore over them. Tests that need the catalog first
 * select the provider sources and may seed locks or hidden groups through
 * SettingsTestSupport.controls before the page opens. Playback is observed through the saved
 * last-channel URL or the watch history, not through the player itself.
 */
package com.cymevia.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.cymevia.player.SettingsTestSupport.clickInDialog
import com.cymevia.player.SettingsTestSupport.inDialog
import com.cymevia.player.SettingsTestSupport.longOk
import com.cymevia.player.SettingsTestSupport.openSetting
import com.cymevia.player.SettingsTestSupport.press
import com.cymevia.player.SettingsTestSupport.waitFor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parental control, managing a channel and global search (area G), over the provider stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class ContentControlJobsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each read returns UnlockedApp.prefs as it is at that moment instead of fixing
     * it when the test object is built.
     */
    private val prefs get() = UnlockedApp.prefs
    /**
     * URL of Arena Sports in the Sports group; the locked-group test expects it as the last
     * channel once the right PIN is entered.
     */
    private val arenaSports = "${StubServers.PROVIDER}/live/demo/demo-pass/201.ts"

    /**
     * Enters a PIN the way the keypad dialog takes it: one digit button per character, then OK.
     * For example, "000000" is six digit clicks and one OK.
     */
    private fun typePin(pin: String) {
        pin.forEach { compose.clickInDialog(it.toString()) }
        compose.clickInDialog("OK")
    }

    @Test
    fun parentalSettingsTurnTheLockOnWithTheFactoryPinAndChangeThePin() {
        val (app, _) = UnlockedApp.show("Settings")
        app.use {
            compose.openSetting("Parental Control")
            // A fresh install starts with the lock off; of the two PINs tried next, only the
            // factory PIN 000000 is accepted.
            compose.onNode(inDialog("DISABLED  •  OFF")).assertExists()
            typePin("123456")
            compose.onNode(inDialog("Wrong PIN")).assertExists()
            typePin("000000")
            compose.onNode(inDialog("ENABLED  •  ON")).assertExists()
            assertTrue(prefs.getBoolean("parental_enabled_v3", false))
            compose.clickInDialog("Change PIN")
            compose.onNode(inDialog("Current PIN, then the new PIN twice, then OK")).assertExists()
            "000000246810".forEach { compose.clickInDialog(it.toString()) }
            // The twelve digits above are the current PIN 000000 followed by the new 246810; this
            // call enters 246810 again as the confirmation and presses OK.
            typePin("246810")
            compose.onNode(inDialog("PIN changed")).assertExists()
            // A new store over the same preferences shows the change was saved and not only
            // displayed: only the new PIN verifies.
            val store = ContentControlStore(prefs)
            assertTrue(store.verifyPin("246810"))
            assertFalse(store.verifyPin("000000"))
        }
    }

    @Test
    fun lockedGroupAsksForThePinBeforeItsChannelPlays() {
        SettingsTestSupport.selectProviderSources()
        // The lock is written to the store before the Live TV page opens, so the page reads it at
        // start; ensureFactoryPin supplies the 000000 typed below.
        SettingsTestSupport.controls {
            ensureFactoryPin()
            updateParentalEnabled(true)
            toggleLock(ManageTarget("Live", "Group", "Sports", "Sports", emptyList()))
        }
        val (app, _) = UnlockedApp.show("Live TV")
        app.use {
            compose.waitFor(hasText("Arena Sports"))
            // More than one node can carry this text, so the first match is clicked.
            compose.onAllNodesWithText("Arena Sports")[0].performClick()
            compose.waitFor(inDialog("Enter the 6-digit PIN"))
            typePin("999999")
            compose.onNode(inDialog("Wrong PIN")).assertExists()
            // A refused PIN must not start the channel, so no last-channel URL has been saved yet.
            assertNull(prefs.getString("live_last_channel_url", null))
            typePin("000000")
            compose.onNode(inDialog("Enter the 6-digit PIN")).assertDoesNotExist()
            assertEquals(arenaSports, prefs.getString("live_last_channel_url", null))
            // An open channel plays at once.
            compose.onNodeWithText("Metro 24").performClick()
            compose.waitForIdle()
            compose.onNode(inDialog("Enter the 6-digit PIN")).assertDoesNotExist()
            // Metro 24 is outside the locked Sports group; its URL ends in 103.ts, the same one
            // the manage test checks.
            assertTrue(prefs.getString("live_last_channel_url", null)!!.endsWith("/103.ts"))
        }
    }

    @Test
    fun lockedMovieAsksForThePinBeforeItPlays() {
        SettingsTestSupport.selectProviderSources()
        val movie = "${StubServers.PROVIDER}/movie/demo/demo-pass/1001.mp4"
        SettingsTestSupport.controls {
            ensureFactoryPin()
            updateParentalEnabled(true)
            toggleLock(ManageTarget("Movies", "Item", movie, "Silent Harbor", emptyList()))
        }
        // The movie counts as played once its file name appears in the saved watch history.
        fun played() = prefs.getString("history_sources_v2", "").orEmpty().contains("1001.mp4")
        val (app, _) = UnlockedApp.show("Movies")
        app.use {
            compose.waitFor(hasText("Silent Harbor"))
            compose.onNodeWithText("Silent Harbor").performClick()
            // The details page opens first; the PIN is asked for only when Watch is pressed.
            compose.waitFor(hasTestTag("details_watch"))
            compose.onNodeWithTag("details_watch").performClick()
            compose.waitFor(inDialog("Enter the 6-digit PIN"))
            typePin("999999")
            compose.onNode(inDialog("Wrong PIN")).assertExists()
            assertFalse(played())
            // The right PIN plays it: the movie goes into the history as it opens full screen.
            typePin("000000")
            compose.waitUntil(60_000) { played() }
        }
    }

    @Test
    fun longOkManagesAChannelAndTheListsFollow() {
        SettingsTestSupport.selectProviderSources()
        val (app, _) = UnlockedApp.show("Live TV")
        app.use {
            compose.waitFor(hasText("Metro 24"))
            // The row number the list gives the channel (its name carries the tag live_channel_name_<number>).
            fun number(name: String) = compose.onAllNodes(hasText(name), useUnmergedTree = true).fetchSemanticsNodes()
                .firstNotNullOf { it.config.getOrNull(SemanticsProperties.TestTag)?.removePrefix("live_channel_name_")?.toInt() }
            // The list starts in provider order, with Harbor News FHD above Metro 24.
            assertTrue(number("Harbor News FHD") < number("Metro 24"))
            // Focus has to land on Metro 24 before the long OK, so the action dialog opens for
            // that channel.
            compose.onNodeWithText("Metro 24").performSemanticsAction(SemanticsActions.RequestFocus)
            app.longOk()
            compose.waitFor(inDialog("Choose an action with OK"))
            // The action dialog stays open between actions, so Favorite, Up, Lock and Hide all
            // apply to Metro 24 in one session.
            compose.clickInDialog("Favorite")
            compose.clickInDialog("Up")
            compose.onNode(inDialog("Moved up ✓")).assertExists()
            compose.clickInDialog("Lock")
            // After Favorite and Up, Metro 24 comes before Harbor News FHD and the Favorite
            // group's counter shows 1.
            assertTrue(number("Metro 24") < number("Harbor News FHD"))
            compose.onNodeWithTag("live_group_Favorite").assertTextContains("1", substring = true)
            assertTrue(ContentControlStore(prefs).isLocked("Live", "Item", "${StubServers.PROVIDER}/live/demo/demo-pass/103.ts"))
            compose.clickInDialog("Hide")
            // Back closes the dialog; only then is the hidden channel checked to be gone from the
            // list.
            app.press(KeyEvent.KEYCODE_BACK)
            compose.waitForIdle()
            compose.onNode(inDialog("Choose an action with OK")).assertDoesNotExist()
            compose.onNodeWithText("Metro 24").assertDoesNotExist()
        }
    }

    @Test
    fun globalSearchFindsEveryTermAcrossSourcesPlaysAResultAndBackReturns() {
        SettingsTestSupport.selectProviderSources()
        SettingsTestSupport.controls { toggleHidden(ManageTarget("Live", "Group", "Kids", "Kids", emptyList())) }
        // Live channels play as HLS, a live window that does not end as the short stand-in file would.
        prefs.edit().putString("live_stream_format", "HLS").commit()
        val (app, page) = UnlockedApp.show("Movies")
        app.use {
            compose.waitFor(hasTestTag("browse_search_all"))
            compose.onNodeWithTag("browse_search_all").performClick()
            compose.waitFor(hasSetTextAction())
            // The search-all button switches the page state to Search; the second Back below
            // returns it to Movies.
            assertEquals("Search", page.value)
            // The Kids group of the demo panel is hidden: only the family playlist's Little Stars is found.
            compose.onNode(hasSetTextAction()).performTextInput("stars little")
            compose.waitFor(hasText("Little Stars"))
            assertEquals(1, compose.onAllNodesWithText("Little Stars").fetchSemanticsNodes().size)
            // The Movies filter keeps only movie results: Silent Harbor matches "harbor", while
            // the live channel Harbor News HD is left out.
            compose.onNodeWithText("Movies").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("harbor")
            compose.waitFor(hasText("Silent Harbor"))
            compose.onNodeWithText("Harbor News HD").assertDoesNotExist()
            compose.onNodeWithText("All").performClick()
            // Every term must match: "arena 2" finds Arena Sports 2 but not Arena Sports, which
            // lacks the 2.
            compose.onNode(hasSetTextAction()).performTextInput("arena 2")
            compose.waitFor(hasText("Arena Sports 2"))
            compose.onNodeWithText("Arena Sports").assertDoesNotExist()
            compose.onNodeWithText("Arena Sports 2").performClick()
            // Playing a result saves its URL; 202.ts is Arena Sports 2.
            compose.waitUntil(60_000) { prefs.getString("live_last_channel_url", "")!!.endsWith("/202.ts") }
            // Back leaves the player, then the search.
            compose.waitFor(hasTestTag("video_player"))
            app.press(KeyEvent.KEYCODE_BACK)
            // The first Back only closes the player, so the page state is still Search.
            compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("video_player")).fetchSemanticsNodes().isEmpty() }
            assertEquals("Search", page.value)
            app.press(KeyEvent.KEYCODE_BACK)
            compose.waitFor(hasTestTag("poster_library"))
            assertEquals("Movies", page.value)
        }
    }
}
