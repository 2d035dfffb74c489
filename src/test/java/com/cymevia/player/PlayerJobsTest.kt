package com.cymevia.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The full-screen player's jobs (area F), run from the pages behind the check against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<ComponentActivity>
    private lateinit var page: MutableState<String>

    /** The provider's account saved as the selected source, then [name] shown once [text] is on it. */
    private fun open(name: String, text: String) {
        StubServers.start()
        saveSources(UnlockedApp.context, listOf(SavedSource("Demo", "Xtream Codes",
            "${StubServers.PROVIDER}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", SOURCE)))
        UnlockedApp.prefs.edit().putStringSet("multi_playlist_ids_v1", setOf(SOURCE)).putBoolean("multi_playlist_enabled_v1", true).commit()
        UnlockedApp.show(name).let { (shown, pageState) -> scenario = shown; page = pageState }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Lets [millis] of the app's time pass: Robolectric's clock (the player's), the main looper and Compose's clock. */
    private fun pass(millis: Long) {
        repeat((millis / 50).toInt()) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
        }
        compose.waitForIdle()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no $what:\n" + compose.onAllNodes(isRoot()).onFirst().printToString(Int.MAX_VALUE) }
            pass(100)
        }
    }

    private fun press(code: Int) = scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** The player the full-screen PlayerView shows, with the view. */
    private fun playerView(): PlayerView? {
        var found: PlayerView? = null
        fun find(view: View): PlayerView? = view as? PlayerView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        scenario.onActivity { found = find(it.window.decorView) }
        return found
    }

    /** True when a view of the screen keeps it on, as playback asks. */
    private fun screenKeptOn(): Boolean {
        var on = false
        fun any(view: View): Boolean = view.keepScreenOn || (view as? ViewGroup)?.let { group -> (0 until group.childCount).any { any(group.getChildAt(it)) } } == true
        scenario.onActivity { on = any(it.window.decorView) }
        return on
    }

    private fun player(): Player = playerView()!!.player!!

    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun awaitPlaying() = until("playback") { playerView()?.player?.isPlaying == true }

    @Test
    fun playsLiveAMovieAndAnEpisodeFullScreenAndBackCloses() {
        open("Live TV", "Harbor News HD")
        compose.onAllNodesWithText("Harbor News HD", substring = true).onFirst().performClick()
        compose.onNodeWithText("Play").performClick()
        awaitPlaying()
        assertEquals("Harbor News HD", text("live_now_title"))
        assertTrue(screenKeptOn())
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(shown("live_browse") && !shown("video_player"))

        page.value = "Movies"
        compose.onNodeWithText("Silent Harbor").performClick()
        compose.onNodeWithTag("details_watch").performClick()
        awaitPlaying()
        assertEquals("Silent Harbor", text("vod_now_title"))
        until("the duration") { text("vod_duration") == "00:20" }
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(shown("media_details") && !shown("video_player"))

        press(KeyEvent.KEYCODE_BACK)
        page.value = "Series"
        compose.waitForIdle()
        compose.onNodeWithText("Northern Lights").performClick()
        until("the episodes") { compose.onAllNodesWithText("S1 E2 · Harbour Ice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("S1 E2 · Harbour Ice").performClick()
        awaitPlaying()
        assertEquals("Northern Lights — 0102", text("vod_now_title"))
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(shown("media_details") && !shown("video_player"))
    }

    private companion object {
        const val SOURCE = "6f1f2c1e-1111-4a4a-9b9b-000000000001"
    }
}
