/*
 * Drives the full-screen player end to end under Robolectric. Each test saves a playlist source
 * through open and shows a page of UnlockedApp. It then clicks Compose nodes, sends keys to the
 * activity, and reads back the Media3 Player, its PlayerView, saved preferences and dialogs. The
 * helpers share the activity scenario and the MutableState naming the shown page, and both are set
 * by open, so open must run before press, playerView or any page switch. Waits go through until,
 * which retries a condition between calls to compose.pass, because PacedAudioTrack moves playback
 * at the real clock rather than all at once.
 */
package com.cymevia.player

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.cymevia.player.SettingsTestSupport.pass
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The full-screen player's jobs (area F), run from the pages behind the check against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerJobsTest {
    // Effects run on a standard test dispatcher, so a coroutine coming back from a background
    // dispatcher resumes on the test thread, not on the worker (as the default unconfined one does).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set by open from UnlockedApp.show. press and the view lookups run on its activity, and the
     * lifecycle tests move it between states to stop and resume the screen.
     */
    private lateinit var scenario: ActivityScenario<ComponentActivity>
    /**
     * Writing a page name here switches the shown page without reopening the app, as the Movies
     * and Series steps in the first test do.
     */
    private lateinit var page: MutableState<String>

    /** The provider's account (or [local] playlist text) saved as the selected source, then [name] shown once [text] is on it. */
    private fun open(name: String, text: String, local: String = "") {
        // A non-empty local text stores a single local playlist entry. Otherwise it stores an
        // Xtream Codes account whose URL points at StubServers.PROVIDER with the demo credentials,
        // which reappear as /movie/demo/demo-pass/ in the position and favorite keys checked
        // below.
        saveSources(UnlockedApp.context, listOf(if (local.isNotEmpty()) SavedSource("Card", "Local M3U File", "", SOURCE, local)
            else SavedSource("Demo", "Xtream Codes", "${StubServers.PROVIDER}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", SOURCE)))
        // Selects just this source id and turns multi-playlist mode on. commit rather than apply
        // finishes the write before the screen is shown and reads these preferences.
        UnlockedApp.prefs.edit().putStringSet("multi_playlist_ids_v1", setOf(SOURCE)).putBoolean("multi_playlist_enabled_v1", true).commit()
        // show returns the scenario and the page state as a pair, and the rest of the test reaches
        // the screen through these two fields.
        UnlockedApp.show(name).let { (shown, pageState) -> scenario = shown; page = pageState }
        // Loading the source can take a while, so this waits up to a minute for the expected text
        // to appear anywhere, matched as a substring.
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Polls condition between 100 ms calls to compose.pass until it returns true. A throw counts
     * as false, so a node or player that does not exist yet simply retries. After 60 s of wall
     * clock it fails with what, followed by the whole printed semantics tree, to show what the
     * screen held.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!runCatching(condition).getOrDefault(false)) {
            check(System.currentTimeMillis() < deadline) { "no $what:\n" + compose.onAllNodes(isRoot()).onFirst().printToString(Int.MAX_VALUE) }
            compose.pass(100)
        }
    }

    /**
     * Sends a down and then an up event through the activity, the way a remote key press arrives.
     * onActivity runs this on the main thread.
     */
    private fun press(code: Int) = scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** The player the full-screen PlayerView shows, with the view. */
    private fun playerView(): PlayerView? {
        // onActivity runs its block before returning, so the result is carried out through this
        // local variable.
        var found: PlayerView? = null
        // Finds the first PlayerView anywhere under the window's decor view, or null when no
        // player screen is shown.
        scenario.onActivity { found = UnlockedApp.views(it.window.decorView).filterIsInstance<PlayerView>().firstOrNull() }
        return found
    }

    /** True when a view of the screen keeps it on, as playback asks. */
    private fun screenKeptOn(): Boolean {
        // Any single view with keepScreenOn set counts. The playback error test expects none once
        // the stream fails.
        var on = false
        scenario.onActivity { on = UnlockedApp.views(it.window.decorView).any { view -> view.keepScreenOn } }
        return on
    }

    /**
     * Throws when no PlayerView or no player is attached, so it is used only once a screen is
     * already playing.
     */
    private fun player(): Player = playerView()!!.player!!

    /**
     * Joins all text values of the node carrying the tag. It throws when no node, or more than one
     * node, has that tag.
     */
    private fun text(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /**
     * Unlike text, this does not throw when the tag is absent, so it also serves to check that a
     * panel or screen has closed.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * The null-safe chain keeps the polling going until the view and its player both exist and the
     * player reports isPlaying.
     */
    private fun awaitPlaying() = until("playback") { playerView()?.player?.isPlaying == true }

    /**
     * Live, movie and episode playback each open full screen. Back then returns to the page they
     * were started from: the live browse list for live, and the details page for movies and
     * episodes.
     */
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
        // The duration label fills in only once the media is prepared, so it is polled. The movie
        // lasts 20 s, shown as 00:20.
        until("the duration") { text("vod_duration") == "00:20" }
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(shown("media_details") && !shown("video_player"))

        // Back leaves the movie's details before the page state switches to Series.
        press(KeyEvent.KEYCODE_BACK)
        page.value = "Series"
        compose.waitForIdle()
        compose.onNodeWithText("Northern Lights").performClick()
        until("the episodes") { compose.onAllNodesWithText("S1 E2 · Harbour Ice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("S1 E2 · Harbour Ice").performClick()
        awaitPlaying()
        // The episode title joins the series name and a code. Here 0102 stands for the item listed
        // as S1 E2.
        assertEquals("Northern Lights — 0102", text("vod_now_title"))
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(shown("media_details") && !shown("video_player"))
    }

    /** Opens a movie from its details and waits until it plays. */
    private fun playMovie(name: String) {
        open("Movies", name)
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithTag("details_watch").performClick()
        awaitPlaying()
    }

    /**
     * Turns a colon-separated label into seconds by folding each part. For example, 01:05 gives (0
     * * 60 + 1) * 60 + 5 = 65. Labels with more parts fold the same way.
     */
    private fun seconds(tag: String) = text(tag).split(':').fold(0) { total, part -> total * 60 + part.toInt() }

    /**
     * Works the deck while paused, so elapsed time does not drift between the reads before and
     * after each seek. Then it resumes and opens the History and Favorite panels.
     */
    @Test
    fun vodDeckSeeksPausesAndOpensHistoryAndFavorites() {
        playMovie("Silent Harbor")
        compose.onNodeWithTag("vod_play_pause").performClick()
        // The short wait lets the pause reach the player before isPlaying is read.
        compose.pass(300)
        assertFalse(player().isPlaying)
        val start = seconds("vod_elapsed")
        compose.onNodeWithTag("+15").performClick()
        assertEquals(start + 15, seconds("vod_elapsed"))
        compose.onNodeWithTag("−15").performClick()
        assertEquals(start, seconds("vod_elapsed"))
        // A progress of 0.5 on the 20 s movie seeks to 10 000 ms, which the next lines check.
        compose.onNodeWithTag("vod_seek").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.pass(300)
        assertEquals(10_000L, player().currentPosition)
        compose.onNodeWithTag("Restart").performClick()
        compose.pass(300)
        assertEquals("00:00", text("vod_elapsed"))
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.pass(1_500)
        // After 1.5 s of play, the paced audio output has moved the position by at least one whole
        // second.
        assertTrue(player().isPlaying && seconds("vod_elapsed") >= 1)

        compose.onNodeWithTag("History").performClick()
        // Waits until the title appears on two nodes at once.
        until("the history") { compose.onAllNodesWithText("Silent Harbor").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithTag("Favorite").performClick()
        until("the favorite toggle") { compose.onAllNodesWithText("Add current").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add current").performClick()
        until("the favorite") { compose.onAllNodesWithText("Remove current").fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("Silent Harbor").fetchSemanticsNodes().size == 2 }
        // The favorite is stored under a value ending in the movie's stream path, so the check
        // matches by suffix.
        assertTrue(UnlockedApp.prefs.getStringSet("favorites", emptySet())!!.any { it.endsWith("/movie/demo/demo-pass/1001.mp4") })
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        // Back closes only the favorites panel, and the player stays on screen.
        assertTrue(shown("video_player") && compose.onAllNodesWithText("Remove current").fetchSemanticsNodes().isEmpty())

        // The controls hide while playing; the key that shows them again does nothing else.
        compose.pass(6_000)
        // After 6 s of play, the deck is expected to be hidden.
        assertFalse(shown("vod_deck"))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForIdle()
        assertTrue(shown("vod_deck") && player().isPlaying)
        // End jumps to the end of the movie, and the finished movie returns to its details.
        compose.onNodeWithTag("End").performClick()
        until("the end of the movie") { shown("media_details") }
    }

    /**
     * With the deck hidden, Left and Right still seek 30 s, clamped to the media. Each seek saves
     * the position under the ironValley key.
     */
    @Test
    fun leftAndRightSeekThirtySecondsWithinTheMedia() {
        playMovie("Iron Valley Part 1")
        compose.pass(6_000)
        assertFalse(shown("vod_deck"))
        // From about 6 s in, Left gives about -24 s, which is clamped to 0. The saved value is
        // therefore 0, and the same key also brings the deck back.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        compose.waitForIdle()
        assertTrue(player().currentPosition < 1_000)
        assertTrue(shown("vod_deck"))
        assertEquals(0L, savedPositions().getLong(ironValley))
        compose.pass(6_000)
        // After another 6 s of play from 0, Right aims at about 36 s, which is clamped to the 20 s
        // end. The save is written at once, so no wait is needed before it is read.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(20_000L, savedPositions().getLong(ironValley))
        until("the end of the movie") { shown("media_details") }
    }

    /**
     * Next on the deck skips to episode 3. Seeking that episode to its end rolls into the first
     * episode of season 2, which then plays.
     */
    @Test
    fun nextEpisodePlaysFromTheDeckAndAtTheEnd() {
        open("Series", "Northern Lights")
        compose.onNodeWithText("Northern Lights").performClick()
        until("the episodes") { compose.onAllNodesWithText("S1 E2 · Harbour Ice").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("S1 E2 · Harbour Ice").performClick()
        awaitPlaying()
        compose.onNodeWithTag("Next").performClick()
        until("the third episode") { text("vod_now_title") == "Northern Lights — 0103" && text("vod_duration") == "00:20" }
        // Progress 1f seeks to the very end, so the end of the episode starts the next one, here
        // across the season boundary.
        compose.onNodeWithTag("vod_seek").performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        until("the next season") { text("vod_now_title") == "Northern Lights — 0201" && player().isPlaying }
        assertTrue(player().currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/series/demo/demo-pass/50201.mkv"))
    }

    /**
     * A watched mark is written on pause, and positions are saved on stop and on Back. Continue
     * Watching then resumes at least where Back left off.
     */
    @Test
    fun positionsAreSavedOnPauseStopAndExitAndContinueResumes() {
        playMovie("Quiet Fields")
        // 3.5 s of play at the real clock, so the mark written by the pause that follows is at
        // least 3 000 ms.
        compose.pass(3_500)
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.pass(300)
        assertTrue(loadWatchedMarks(UnlockedApp.prefs.getString("watched_marks_v1", null))[quietFields]!!.position >= 3_000)
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.pass(1_000)
        // Moving to CREATED stops the activity. The saved position must include the 3.5 s played
        // so far, and playWhenReady must be cleared.
        scenario.moveToState(Lifecycle.State.CREATED)
        val stoppedAt = savedPositions().getLong(quietFields)
        assertTrue(stoppedAt >= 3_500 && !player().playWhenReady)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.pass(1_000)
        press(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        // Back after another second of play saves a later position than the stop did.
        val exitedAt = savedPositions().getLong(quietFields)
        assertTrue(exitedAt > stoppedAt)
        compose.onNodeWithText("Continue Watching").performClick()
        awaitPlaying()
        assertTrue(player().currentPosition >= exitedAt)
    }

    /**
     * The device status turns inactive while the screen is stopped, so resuming the screen leaves
     * the player idle instead of playing on.
     */
    @Test
    fun playbackStopsWhenTheScreenStartsAgainWithoutContentAccess() {
        playMovie("Quiet Fields")
        scenario.moveToState(Lifecycle.State.CREATED)
        // Writes a status_json with status inactive into the device panel preferences before the
        // screen resumes.
        UnlockedApp.context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE).edit()
            .putString("status_json", JSONObject().put("status", "inactive").toString()).commit()
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(Player.STATE_IDLE, player().playbackState)
    }

    /**
     * Gives the language of the first selected track group of that type, or null when no group of
     * that type is selected.
     */
    private fun selectedLanguage(type: Int) = player().currentTracks.groups.firstOrNull { it.type == type && it.isSelected }?.getTrackFormat(0)?.language

    /**
     * English is track 0 and is selected by default. Choosing German adds an override, and
     * Automatic clears every override so English returns.
     */
    @Test
    fun audioTrackIsChosenOrLeftAutomatic() {
        playMovie("Iron Valley Part 1")
        // Pauses first, so the deck stays up for the menu clicks that follow.
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.onNodeWithTag("Audio").performClick()
        compose.onNodeWithTag("audio_track_0").assertIsSelected().assertTextContains("English", substring = true)
        compose.onNodeWithTag("audio_track_1").assertTextContains("German", substring = true).performClick()
        until("the German track") { selectedLanguage(C.TRACK_TYPE_AUDIO) == "de" }
        compose.onNodeWithTag("Audio").performClick()
        compose.onNodeWithTag("audio_track_1").assertIsSelected()
        compose.onNodeWithTag("audio_automatic").performClick()
        until("the default track") { selectedLanguage(C.TRACK_TYPE_AUDIO) == "en" }
        assertTrue(player().trackSelectionParameters.overrides.isEmpty())
    }

    /** The cues the PlayerView's subtitle view shows, and its style (Media3 keeps them private). */
    private fun subtitleView(field: String): Any? = playerView()!!.subtitleView!!.let { view ->
        view.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(view)
    }

    /**
     * The subtitle size and colour saved in preferences reach the subtitle view. Text starts with
     * no track selected; choosing French shows its cue in yellow at size 30, and Off disables the
     * text track type.
     */
    @Test
    fun subtitleTrackIsChosenAndStyledAsTheSettingsSay() {
        UnlockedApp.prefs.edit().putInt("subtitles_size", 30).putInt("subtitles_color", android.graphics.Color.YELLOW).commit()
        playMovie("Iron Valley Part 1")
        assertEquals(null, selectedLanguage(C.TRACK_TYPE_TEXT))
        compose.onNodeWithTag("Subs").performClick()
        compose.onNodeWithText("French", substring = true).performClick()
        until("the French cue") { (subtitleView("cues") as List<*>).any { (it as Cue).text.toString() == "La vallée est calme ce soir." } }
        assertEquals(android.graphics.Color.YELLOW, (subtitleView("style") as CaptionStyleCompat).foregroundColor)
        assertEquals(30f, subtitleView("defaultTextSize"))
        compose.onNodeWithTag("Subs").performClick()
        compose.onNodeWithText("Off").performClick()
        compose.pass(300)
        assertTrue(C.TRACK_TYPE_TEXT in player().trackSelectionParameters.disabledTrackTypes && selectedLanguage(C.TRACK_TYPE_TEXT) == null)
    }

    /**
     * With subtitles disabled in preferences, playback starts with the text track type already
     * disabled.
     */
    @Test
    fun subtitlesTurnedOffInTheSettingsStayOff() {
        UnlockedApp.prefs.edit().putBoolean("subtitles_enabled", false).commit()
        playMovie("Iron Valley Part 1")
        assertTrue(C.TRACK_TYPE_TEXT in player().trackSelectionParameters.disabledTrackTypes)
    }

    /**
     * Resolves an app string resource, so the check compares against the text as the app defines
     * it.
     */
    private fun message(id: Int) = UnlockedApp.context.getString(id)

    /**
     * Replaces the contents of the one text field, starts the search, and waits until no Loading…
     * node remains. onNode throws if more than one field can take text.
     */
    private fun searchOnline(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNodeWithTag("online_subtitles_search").performClick()
        until("the search") { compose.onAllNodesWithText("Loading…").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Registers the device while StubServers runs, searches, and picks the English result. The
     * online cues then show by position in their own node, while the player's text tracks stay
     * disabled.
     */
    @Test
    fun onlineSubtitlesAreSearchedDownloadedAndShownAtTheirTimes() {
        StubServers.start()
        World4KDeviceApi.ensureRegistered(UnlockedApp.context)
        playMovie("Silent Harbor")
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.onNodeWithTag("Online Subs").performClick()
        // A two-character query is turned away with the too-short message.
        searchOnline("ab")
        compose.onNodeWithText(message(R.string.online_subtitles_query_too_short)).assertExists()
        searchOnline("silent harbor")
        compose.onNodeWithTag("online_subtitle_0").assertTextEquals("Silent Harbor · de")
        compose.onNodeWithTag("online_subtitle_1").assertTextEquals("Silent Harbor · en").performClick()
        until("the cues") { !shown("online_subtitles") }
        assertTrue(C.TRACK_TYPE_TEXT in player().trackSelectionParameters.disabledTrackTypes)
        // Restart followed by +15 puts the position at 15 s, inside a cue. −15 then returns to the
        // start, where no cue shows.
        compose.onNodeWithTag("Restart").performClick()
        compose.onNodeWithTag("+15").performClick()
        until("the cue") { text("online_subtitle") == "Someone is waiting at the pier." }
        compose.onNodeWithTag("−15").performClick()
        until("the gap") { !shown("online_subtitle") }
    }

    /**
     * Before registration, a search shows the general error. After registering and activating,
     * eleven searches in a row (ten in the loop plus one more) reach the rate-limit message.
     */
    @Test
    fun onlineSubtitleErrorsShowTheirMessages() {
        playMovie("Silent Harbor")
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.onNodeWithTag("Online Subs").performClick()
        searchOnline("silent harbor")
        compose.onNodeWithText(message(R.string.world4k_error)).assertExists()   // no device credentials yet
        World4KDeviceApi.ensureRegistered(UnlockedApp.context)
        UnlockedApp.activate()   // registering stored the backend's status, which is never active
        repeat(10) { searchOnline("harbor") }
        searchOnline("harbor")
        compose.onNodeWithText(message(R.string.online_subtitles_rate_limited)).assertExists()
    }

    /**
     * Zoom is saved to playback_aspect_ratio and applied again on the next playback. 4:3 maps to
     * RESIZE_MODE_FILL.
     */
    @Test
    fun aspectRatioIsChosenAndKeptForTheNextPlayback() {
        playMovie("Silent Harbor")
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.onNodeWithTag("Ratio").performClick()
        compose.onNodeWithText("Zoom").performClick()
        compose.waitForIdle()
        assertEquals("Zoom", UnlockedApp.prefs.getString("playback_aspect_ratio", null))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView()!!.resizeMode)
        // Back leaves the player for the details page, where Watch starts playback again under the
        // saved mode.
        press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithTag("details_watch").performClick()
        awaitPlaying()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView()!!.resizeMode)
        compose.onNodeWithTag("Ratio").performClick()
        // The saved choice is listed with a check mark in front of it.
        compose.onNodeWithText("✓  Zoom").assertExists()
        compose.onNodeWithText("4:3").performClick()
        compose.waitForIdle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView()!!.resizeMode)
    }

    /**
     * The info panel lists the heading, title, duration and audio track description. The trailing
     * 2 is checked only as some text inside the panel.
     */
    @Test
    fun playbackInformationDescribesWhatPlays() {
        playMovie("Iron Valley Part 1")
        compose.onNodeWithTag("vod_play_pause").performClick()
        compose.onNodeWithTag("Info").performClick()
        // useUnmergedTree lets each descendant's text be matched on its own rather than merged
        // into the panel node.
        val panel = compose.onNodeWithTag("playback_info", useUnmergedTree = true)
        listOf("Playback Information", "Iron Valley Part 1", "00:20", "English · Mono · Track 1", "2").forEach {
            panel.assert(hasAnyDescendant(hasText(it)))
        }
        compose.onNodeWithTag("info_close").performClick()
        assertFalse(shown("playback_info"))
    }

    /**
     * A trailer given as a plain media link plays in the player from the start. It shows the
     * simple seek bar instead of the VOD deck, the title ends in · Trailer, and ‹ Back returns to
     * the details page.
     */
    @Test
    fun aTrailerLinkPlaysInThePlayerFromTheStart() {
        open("Movies", "Quiet Fields")
        compose.onNodeWithText("Quiet Fields").performClick()
        compose.onNodeWithTag("details_trailer").performClick()
        awaitPlaying()
        assertTrue(player().currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/trailers/1004.mp4"))
        assertTrue(shown("playback_seek_bar") && !shown("vod_deck"))
        compose.onAllNodesWithText("Quiet Fields · Trailer").onFirst().assertExists()
        compose.onNodeWithText("‹ Back").performClick()
        compose.waitForIdle()
        assertTrue(shown("media_details") && !shown("video_player"))
    }

    /**
     * A YouTube id in the provider's details opens a dialog holding a WebView, rather than
     * starting the player.
     */
    @Test
    fun aYouTubeTrailerOpensTheTrailerWindow() {
        open("Movies", "Silent Harbor")
        compose.onNodeWithText("Silent Harbor").performClick()
        // The provider's details give the trailer; no window shows before it is asked for.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("A harbour pilot", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // No dialog exists yet, so the later getLatestDialog call can only return the trailer
        // window.
        assertNull(ShadowDialog.getLatestDialog())
        compose.onNodeWithTag("details_trailer").assertIsEnabled().performClick()
        compose.pass(200)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val shown = UnlockedApp.views(dialog.window!!.decorView)
        fun button(text: String) = shown.filterIsInstance<Button>().single { it.text == text }
        val status = shown.filterIsInstance<TextView>().single { it.text == "Loading trailer…" }
        assertTrue(shown.filterIsInstance<TextView>().any { it.text == "Silent Harbor · Trailer" })
        assertEquals(View.INVISIBLE, button("Play").visibility)
        val webView = UnlockedApp.views(dialog.window!!.decorView).filterIsInstance<WebView>().single()
        // The page is loaded as data with the video id written into it.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("videoId:'Xk3vQ9pL2aZ'"))

        // The page reports through its bridge; Play asks the page to play.
        val bridge = shadowOf(webView).getJavascriptInterface("World4KTrailer") as TrailerBridge
        // Events arrive as a name and a number, the same pair that trailerEvent maps in
        // PlayerRulesTest. ready makes the Play button visible.
        bridge.event("ready", 0)
        compose.pass(100)
        assertEquals("Press Play to start the trailer", status.text)
        assertEquals(View.VISIBLE, button("Play").visibility)
        button("Play").performClick()
        assertEquals("playTrailer();", shadowOf(webView).lastEvaluatedJavascript)
        // STARTED pauses the activity, which pauses both the page and the WebView. RESUMED resumes
        // the WebView.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals("pauseTrailer();", shadowOf(webView).lastEvaluatedJavascript)
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(shadowOf(webView).wasOnResumeCalled())

        // Buffering that lasts 20 s gives up; Retry loads the page again.
        bridge.event("state", 3)
        compose.pass(100)
        assertEquals("Buffering…", status.text)
        // idleFor advances the main looper clock by 20 s, so the buffering timeout fires without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("Could not load the trailer. Check your connection and retry.", status.text)
        // Retry destroys the old WebView and loads the page again, which resets the status to the
        // loading text.
        button("Retry").performClick()
        assertEquals("Loading trailer…", status.text)
        assertTrue(shadowOf(webView).wasDestroyCalled())

        button("‹ Back").performClick()
        compose.pass(200)
        assertFalse(dialog.isShowing)
        assertTrue(shown("media_details"))
    }

    @Test
    fun aStreamThatCannotBeReachedShowsThePlaybackError() {
        // A single entry in the Lost group, marked as a movie, whose stream URL on
        // StubServers.address the test expects to fail to connect.
        open("Movies", "Gone Film", "#EXTM3U\n#EXTINF:-1 group-title=\"Lost\" world4k-kind=\"Movies\",Gone Film\n" +
            "http://${StubServers.address}:9/movie/u/p/77.mp4\n")
        compose.onNodeWithText("Gone Film").performClick()
        compose.onNodeWithTag("details_watch").performClick()
        until("the error") { text("playback_message") == "Playback error: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" }
        // After the failure, no view keeps the screen on any longer.
        assertFalse(screenKeptOn())
    }

    /**
     * Positions live in one JSON object keyed by media id. A missing preference reads as an empty
     * object, and getLong throws for a key that was never saved.
     */
    private fun savedPositions() = JSONObject(UnlockedApp.prefs.getString("watch_positions", "{}")!!)

    /**
     * Media keys join media-v3:, the source id, a | and stream-v2: with the stream path.
     */
    private companion object {
        // The id that open saves for its one source and selects in multi_playlist_ids_v1. The keys
        // below embed it.
        const val SOURCE = "6f1f2c1e-1111-4a4a-9b9b-000000000001"
        val quietFields = "media-v3:$SOURCE|stream-v2:/movie/demo/demo-pass/1004.mp4"
        val ironValley = "media-v3:$SOURCE|stream-v2:/movie/demo/demo-pass/1002.mkv"
    }
}
