package com.cymevia.player

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cymevia.player.SettingsTestSupport.inDialog
import com.cymevia.player.SettingsTestSupport.waitFor
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Movies, Series and Favorites pages and the details screen, as a user reaches them behind the
 * licence check, over the IPTV provider stand-in (account demo, stubs/data/iptv).
 */
@RunWith(RobolectricTestRunner::class)
class VodJobsTest {
    /**
     * With a standard test dispatcher, coroutines only run as the test clock moves, so results
     * that arrive asynchronously are awaited with waitUntil rather than asserted at once.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Fixed source ids: saved sources, the selection set, favorite keys and history entries all
     * point back to a source through one of these.
     */
    private val demo = "4b7d3c2e-1a2b-4c5d-8e9f-0a1b2c3d4e5f"
    private val family = "5b7d3c2e-1a2b-4c5d-8e9f-0a1b2c3d4e5f"
    private val base get() = StubServers.PROVIDER

    /** Saves and selects the provider's Xtream account (and the family M3U) as the Playlist page would. */
    private fun sources(withFamily: Boolean = false) {
        val list = JSONArray().put(source("Demo", "Xtream Codes", "$base/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", demo))
        if (withFamily) list.put(source("Family", "M3U URL", "$base/playlists/family.m3u", family))
        // Writes the JSON list and the selected set with commit, which is synchronous, so both are
        // stored before the app starts and reads them.
        UnlockedApp.prefs.edit().putString("saved_sources_v2", list.toString())
            .putStringSet("multi_playlist_ids_v1", if (withFamily) setOf(demo, family) else setOf(demo))
            .putBoolean("multi_playlist_enabled_v1", true).commit()
    }

    /**
     * The JSON shape of one saved source, as stored in the list under saved_sources_v2.
     */
    private fun source(name: String, mode: String, url: String, id: String) =
        JSONObject().put("name", name).put("mode", mode).put("url", url).put("id", id)

    /**
     * The media key that favorites and watch positions use. For example,
     * key("/movie/demo/demo-pass/1001.mp4") gives "media-v3:" + the demo id +
     * "|stream-v2:/movie/demo/demo-pass/1001.mp4". It holds only the path, so it does not depend
     * on the stub address.
     */
    private fun key(path: String, sourceId: String = demo) = "media-v3:$sourceId|stream-v2:$path"

    /**
     * Waits for a node with this tag or, when tag is null, for any node whose text contains text;
     * at least one of the two must be given.
     */
    private fun waitFor(tag: String? = null, text: String? = null) = compose.waitUntil(60_000) {
        (if (tag != null) compose.onAllNodesWithTag(tag) else compose.onAllNodesWithText(text!!, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** The history keeps one entry per series: the episode chosen, or the next one if the short stand-in episode already ended. */
    private fun seriesEntry(sourceId: String): JSONObject {
        // A missing history reads as an empty array. In that case first throws, so the test fails
        // when no series entry exists for that source.
        val history = JSONArray(UnlockedApp.prefs.getString("history_sources_v2", "[]"))
        return List(history.length()) { history.getJSONObject(it) }.first { it.getString("sourceId") == sourceId && it.has("seriesKey") }
    }

    /**
     * The first text of each poster card, in the order the semantics tree lists the cards; tests
     * compare these lists for order and filtering.
     */
    private fun posters() = compose.onAllNodesWithTag("poster_card").fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }

    /**
     * Set by show and by tests that launch the app themselves, so close can reach the activity.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null

    /** Closing the activity releases its players, so no playback outlives the test. */
    @After fun close() { scenario?.close() }

    private fun show(page: String): ActivityScenario<ComponentActivity> {
        val shown = UnlockedApp.show(page).first.also { scenario = it }
        // Live TV has no poster cards, so its toolbar is the sign that the page is ready.
        waitFor(tag = if (page == "Live TV") "live_toolbar" else "poster_card")
        return shown
    }

    /**
     * A held OK on one node: focus is requested first so the keys reach it, then down, a repeated
     * down (repeat count 1) and up are sent straight to the activity.
     */
    private fun longOk(scenario: ActivityScenario<ComponentActivity>, node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.RequestFocus)
        scenario.onActivity {
            listOf(KeyEvent.ACTION_DOWN to 0, KeyEvent.ACTION_DOWN to 1, KeyEvent.ACTION_UP to 0).forEach { (action, repeat) ->
                it.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_DPAD_CENTER, repeat))
            }
        }
        // Lets the menu that the long press opens compose before the caller looks for it.
        compose.waitForIdle()
    }

    @Test
    fun moviesGridFiltersByCategorySortsSearchesBySourceAndManagesWithLongOk() {
        // Two sources plus one favorite movie, so the source, genre and Favorite categories all
        // have something to filter.
        sources(withFamily = true)
        UnlockedApp.prefs.edit().putStringSet("favorites", setOf(key("/movie/demo/demo-pass/1001.mp4"))).commit()
        val scenario = show("Movies")
        compose.onNodeWithTag("poster_category_Demo").performClick()
        compose.onNodeWithTag("poster_category_Action").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Silent Harbor", "Iron Valley Part 1", "Iron Valley Part 2"), posters())
        compose.onNodeWithTag("media_sort").performClick()
        compose.onNodeWithTag("media_sort_Order by name").performClick()
        // The new order is applied asynchronously, so the test waits for the first poster to
        // change instead of reading it right away.
        compose.waitUntil(60_000) { posters().first() == "Iron Valley Part 1" }
        // The chosen sort mode is stored under movies_sort_mode; the Live TV test checks its own
        // key, live_sort_mode.
        assertEquals("Order by name", UnlockedApp.prefs.getString("movies_sort_mode", null))

        compose.onNodeWithTag("browse_search").performClick()
        compose.onNodeWithTag("poster_search_field").performTextInput("quiet")
        // "quiet" matches two posters while both sources are searched.
        compose.waitUntil(60_000) { posters().size == 2 }
        compose.onNodeWithTag("search_sources").performClick()
        // Toggles the demo source in the source picker; after applying, one match is left, and the
        // check below shows it belongs to Family.
        compose.onNodeWithTag("search_source_$demo").performClick()
        compose.onNodeWithTag("search_sources_apply").performClick()
        compose.waitUntil(60_000) { posters().size == 1 }
        compose.onNodeWithText("Quiet Fields", substring = true).assertTextContains("Family", substring = true)

        compose.onNodeWithTag("browse_search").performClick()
        compose.onNodeWithTag("poster_category_Favorite").performClick()
        // Of the Action movies only Silent Harbor is a favorite, from the key set above.
        compose.waitUntil(60_000) { posters().size == 1 && posters()[0] == "Silent Harbor" }
        longOk(scenario, compose.onNodeWithText("Silent Harbor", substring = true))
        compose.onNodeWithText("Choose an action with OK").assertExists()
        compose.onNodeWithText("Hide").performClick()
        compose.waitUntil(60_000) { posters().isEmpty() }
        // Hidden content is recorded by the item's full stream URL, base included, under the
        // Movies page and the Item level.
        assertTrue(ContentControlStore(UnlockedApp.prefs).isHidden("Movies", "Item", "$base/movie/demo/demo-pass/1001.mp4"))
    }

    @Test
    fun moviesOpenOnTheHomeVodCategoryOfSettings() {
        sources()
        // With this setting the Movies page opens on the Action category with no clicks, giving
        // the same three posters as the filter test.
        UnlockedApp.prefs.edit().putString("home_vod_category", "Action").commit()
        show("Movies")
        compose.waitUntil(60_000) { posters() == listOf("Silent Harbor", "Iron Valley Part 1", "Iron Valley Part 2") }
    }

    @Test
    fun liveTvPageSortsAndSearchesItsChannelsThroughTheToolbar() {
        sources()
        show("Live TV")
        compose.onNodeWithTag("media_sort").performClick()
        compose.onNodeWithTag("media_sort_Order by name").performClick()
        compose.waitForIdle()
        assertEquals("Order by name", UnlockedApp.prefs.getString("live_sort_mode", null))
        compose.onNodeWithTag("browse_search").performClick()
        compose.onNodeWithTag("live_search_field").performTextInput("arena")
        // The search is applied asynchronously: the test waits until a channel that does not match
        // has gone, then checks that a matching one is there.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Metro 24", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Arena Sports 2", substring = true).assertExists()
    }

    @Test
    fun movieDetailsShowProviderInfoPartsFavoriteAndWatchRecordsHistory() {
        sources()
        show("Movies")
        compose.onNodeWithText("Iron Valley Part 1").performClick()
        // The plot text appears only once the provider's details have loaded, so the checks below
        // wait for it first.
        waitFor(text = "Miners hold a valley")
        compose.onNodeWithText("2019  |  Action  |  01:45:00").assertExists()
        compose.onNodeWithText("★  6.8 / 10").assertExists()
        compose.onNodeWithText("Movie Parts").assertExists()
        // The details screen shows the trailer button but disables it.
        compose.onNodeWithTag("details_trailer").assertIsNotEnabled()
        compose.onNodeWithText("Add Favorite", substring = true).performClick()
        compose.onNodeWithText("Remove Favorite", substring = true).assertExists()
        // Adding a favorite from details stores the movie's media key under the demo source id.
        assertEquals(setOf(key("/movie/demo/demo-pass/1002.mkv")), UnlockedApp.prefs.getStringSet("favorites", null))

        compose.onNodeWithTag("details_watch").performClick()
        waitFor(tag = "vod_now_title")
        val history = JSONArray(UnlockedApp.prefs.getString("history_sources_v2", "[]"))
        // Watching puts the movie at index 0 of the history, with its full URL and the collection
        // key of its genre and series of parts.
        assertEquals("$base/movie/demo/demo-pass/1002.mkv", history.getJSONObject(0).getString("url"))
        assertEquals("movies:action|iron valley", history.getJSONObject(0).getString("collectionKey"))
    }

    @Test
    fun detailsThatFailToLoadSayWhyAndOfferRetry() {
        // A one-film local playlist whose stream points at port 9 on the stub address rather than
        // the provider's 8080, so loading its details fails.
        val local = "#EXTM3U\n#EXTINF:-1 group-title=\"Lost\" world4k-kind=\"Movies\",Gone Film\nhttp://${StubServers.address}:9/movie/u/p/77.mp4\n"
        UnlockedApp.prefs.edit().putString("saved_sources_v2", JSONArray().put(source("Card", "Local M3U File", "", demo).put("localText", local)).toString())
            .putStringSet("multi_playlist_ids_v1", setOf(demo)).putBoolean("multi_playlist_enabled_v1", true).commit()
        show("Movies")
        compose.onNodeWithText("Gone Film").performClick()
        waitFor(text = "Source connection failed; check the URL, network and provider")
        // Reload stays enabled after the failure, and the retry fails again with the same message.
        compose.onNodeWithTag("details_reload").assertIsEnabled().performClick()
        waitFor(text = "Source connection failed; check the URL, network and provider")
        // Watch stays available even when details could not load.
        compose.onNodeWithTag("details_watch").assertIsEnabled()
    }

    @Test
    fun seriesDetailsBrowseSeasonsShowResumeAndPlayAnEpisode() {
        sources()
        // 630,000 ms saved for episode 50102, with a history entry that names the series as its
        // parent. 630,000 / 60,000 = 10.5, and the badge shows "Resume 10 min", dropping the half
        // minute.
        UnlockedApp.prefs.edit().putString("watch_positions", JSONObject().put(key("/series/demo/demo-pass/50102.mp4"), 630_000).toString())
            .putString("history_sources_v2", JSONArray().put(JSONObject().put("url", "$base/series/demo/demo-pass/50102.mp4")
                .put("sourceId", demo).put("contentKind", "Series").put("parentUrl", "$base/series/demo/demo-pass/5001")).toString()).commit()
        show("Series")
        compose.onNodeWithText("Northern Lights").performClick()
        waitFor(tag = "season_browser")
        compose.onNodeWithText("2022  |  Drama  |  2 Seasons").assertExists()
        compose.onNodeWithTag("details_resume").assertTextContains("Resume S1 E2")
        compose.onNodeWithText("Resume 10 min", useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("season_tab_2").performClick()
        compose.onNodeWithText("S2 E2 · Open Water").assertExists()
        // Playing an episode from season 2 updates the series' single history entry to season 2.
        compose.onNodeWithText("S2 E1 · Thaw").performClick()
        waitFor(tag = "vod_now_title")
        val entry = seriesEntry(demo)
        assertEquals(2, entry.getInt("seasonNumber"))
        assertEquals("Northern Lights", entry.getString("seriesTitle"))
    }

    @Test
    fun aSeriesChosenFromThePlayersFavoritesOpensTheEpisodePicker() {
        // The same account saved twice: the second copy's series is a favorite never watched.
        val backup = "6b7d3c2e-1a2b-4c5d-8e9f-0a1b2c3d4e5f"
        val url = "$base/get.php?username=demo&password=demo-pass"
        // Both sources use the same account URL, and only the backup copy's series key is a
        // favorite.
        UnlockedApp.prefs.edit().putString("saved_sources_v2", JSONArray().put(source("Demo", "Xtream Codes", url, demo)).put(source("Backup", "Xtream Codes", url, backup)).toString())
            .putStringSet("multi_playlist_ids_v1", setOf(demo, backup)).putBoolean("multi_playlist_enabled_v1", true)
            .putStringSet("favorites", setOf(key("/series/demo/demo-pass/5001", backup))).commit()
        show("Series")
        // The series appears once for each source, and the first node is opened.
        compose.onAllNodesWithText("Northern Lights")[0].performClick()
        waitFor(tag = "season_browser")
        compose.onNodeWithText("S1 E1 · The First Snow").performClick()
        waitFor(tag = "vod_deck")
        compose.onNodeWithTag("Favorite").performClick()
        waitFor(text = "Backup")
        compose.onNodeWithText("Backup", substring = true).performClick()
        // The picker's own nodes: the series details share them, and show in place of the player once the short episodes end.
        val seasonTwo = hasTestTag("season_tab_2") and hasAnyAncestor(isDialog())
        // The episode picker reuses the season browser's tags, so the match is limited to nodes
        // inside a dialog.
        compose.waitFor(seasonTwo)
        compose.onNode(seasonTwo).performClick()
        compose.onNode(inDialog("S2 E1 · Thaw")).performClick()
        // The picker closes once an episode is chosen, and the history entry for the backup source
        // records season 2.
        compose.waitUntil(60_000) { compose.onAllNodes(inDialog("Seasons & Episodes")).fetchSemanticsNodes().isEmpty() }
        assertEquals(2, seriesEntry(backup).getInt("seasonNumber"))
    }

    @Test
    fun favoritesPageListsEveryKindRemovesWithTheStarAndShowsContinueWatching() {
        sources()
        // Three favorites of different kinds, and one history movie watched 3,450,000 of 6,900,000
        // ms, which is half its length.
        UnlockedApp.prefs.edit().putStringSet("favorites", setOf(key("/movie/demo/demo-pass/1001.mp4"), key("/series/demo/demo-pass/5001"), key("/live/demo/demo-pass/101.ts")))
            .putString("history_sources_v2", JSONArray().put(JSONObject().put("url", "$base/movie/demo/demo-pass/1004.mp4").put("sourceId", demo)).toString())
            .putString("watch_positions", JSONObject().put(key("/movie/demo/demo-pass/1004.mp4"), 3_450_000).toString())
            .putString("watch_durations", JSONObject().put(key("/movie/demo/demo-pass/1004.mp4"), 6_900_000).toString()).commit()
        show("Favorites")
        // The Favorites page lists movie, series and live favorites in that order.
        assertEquals(listOf("Silent Harbor", "Northern Lights", "Harbor News HD"), posters())
        // The first star belongs to Silent Harbor; pressing it removes that favorite from the
        // stored set, leaving two.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Favourite"))[0].performClick()
        compose.waitUntil(60_000) { posters().size == 2 }
        assertEquals(setOf(key("/series/demo/demo-pass/5001"), key("/live/demo/demo-pass/101.ts")), UnlockedApp.prefs.getStringSet("favorites", null))
        compose.onNodeWithTag("favorites_history_tab").performClick()
        compose.waitUntil(60_000) { posters() == listOf("Quiet Fields") }
        // The half-watched history movie shows the continue ring.
        compose.onNode(hasTestTag("continue_ring"), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Quiet Fields").performClick()
        waitFor(text = "Three sisters keep a farm")
    }

    @Test
    fun savedProgressIsMovedToMediaKeysAndShownAsProgressBadgeAndContinue() {
        sources()
        // Progress stored under the bare stream URL, in the form the app moves to media keys when
        // it starts.
        UnlockedApp.prefs.edit().putString("watch_positions", JSONObject().put("$base/movie/demo/demo-pass/1001.mp4", 2_700_000).toString())
            .putString("watch_durations", JSONObject().put("$base/movie/demo/demo-pass/1001.mp4", 5_400_000).toString()).commit()
        show("Movies")
        // watched_marks_v1 is written by the same pass, so its presence shows that the move of the
        // saved progress has run.
        compose.waitUntil(60_000) { UnlockedApp.prefs.getString("watched_marks_v1", null) != null }
        // JSONObject.toString escapes every "/" as "\/", so the expected key is escaped the same
        // way.
        assertEquals("{\"${key("/movie/demo/demo-pass/1001.mp4").replace("/", "\\/")}\":2700000}", UnlockedApp.prefs.getString("watch_positions", null))
        // 2,700,000 of 5,400,000 ms is half the movie; exactly one poster gets the watched badge
        // and a progress bar.
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("watched_badge"), useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasTestTag("poster_progress"), useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Silent Harbor").performClick()
        // 2,700,000 ms / 60,000 = 45, shown as "Continue Watching · 45 min".
        waitFor(text = "Continue Watching · 45 min")
        compose.onNodeWithTag("details_watch").assertTextContains("Continue Watching")
    }

    @Test
    fun clearHistoryMoviesKeepsTheOtherSectionsAndReportsTheCount() {
        sources()
        // One history entry each for a movie, a series episode and a live channel.
        val history = JSONArray()
            .put(JSONObject().put("url", "$base/movie/demo/demo-pass/1001.mp4").put("sourceId", demo).put("contentKind", "Movies"))
            .put(JSONObject().put("url", "$base/series/demo/demo-pass/50101.mp4").put("sourceId", demo).put("parentUrl", "$base/series/demo/demo-pass/5001"))
            .put(JSONObject().put("url", "$base/live/demo/demo-pass/101.ts").put("sourceId", demo))
        UnlockedApp.prefs.edit().putString("history_sources_v2", history.toString()).commit()
        val (shown, page) = UnlockedApp.show("Movies")
        scenario = shown
        waitFor(tag = "poster_card")
        compose.onNodeWithTag("poster_category_History").performClick()
        compose.waitUntil(60_000) { posters() == listOf("Silent Harbor") }
        // The page holder returned by show switches pages within the same composition, without a
        // new launch.
        compose.runOnIdle { page.value = "Settings" }
        compose.onNodeWithTag("setting_Clear History Movies").performClick()
        // Only the movie entry was cleared, so the count is 1.
        compose.onNodeWithText("1 history entries cleared — Movies").assertExists()
        val left = JSONArray(UnlockedApp.prefs.getString("history_sources_v2", "[]"))
        // The series and live entries stay, in their original order.
        assertEquals(listOf("$base/series/demo/demo-pass/50101.mp4", "$base/live/demo/demo-pass/101.ts"), List(left.length()) { left.getJSONObject(it).getString("url") })
        compose.runOnIdle { page.value = "Movies" }
        compose.onNodeWithTag("poster_category_History").performClick()
        compose.onNodeWithText("No content available").assertExists()
        assertTrue(posters().isEmpty())
    }
}
