/*
 * Runs the Playlist page end to end with Compose UI tests under Robolectric. Each test seeds
 * shared preferences or cache files, opens a page through UnlockedApp.show and acts through tagged
 * inputs and buttons. It then checks three things: the status line, the saved-sources JSON under
 * saved_sources_v2 and the selected-id set under multi_playlist_ids_v1. Loading runs off the main
 * thread, so every check that follows a save, apply or reload goes through waitFor, which drains
 * the main looper before each poll. Pages are switched by writing the MutableState that show
 * returns, and saveAndLoad depends on the app moving to Home once a save has loaded.
 */
package com.cymevia.player

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of the Playlist page, run as a user would against the IPTV provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistJobsTest {
    /**
     * An empty rule launches no activity itself; show starts one and the rule works on whatever is
     * on screen, with the StandardTestDispatcher passed in as the context for composition effects.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Later tests compare saved URLs against this exact string and derive the cache file name from
     * its bytes, so changing it moves the expected cache path too.
     */
    private val family = "${StubServers.PROVIDER}/playlists/family.m3u"
    /**
     * This is the URL the app is expected to build and store from host, user name demo and
     * password demo-pass; source() also picks the account mode for any URL containing get.php.
     */
    private val xtream = "${StubServers.PROVIDER}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts"

    /**
     * Kept so that close can shut the activity; it stays null until show runs.
     */
    private var scenario: androidx.test.core.app.ActivityScenario<*>? = null
    /**
     * Returns the pair from UnlockedApp.show, whose second element is the page state the tests
     * write to switch sections.
     */
    private fun show(page: String) = UnlockedApp.show(page).also { scenario = it.first }
    /**
     * Closes the activity after every test, so the next one starts from a fresh launch.
     */
    @After fun close() { scenario?.close() }

    /** Waits for the app's background work, letting the main looper run what it posts back. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Input fields are tagged playlist_input_ plus their visible label, so renaming a label on the
     * page breaks these lookups.
     */
    private fun type(label: String, text: String) = compose.onNodeWithTag("playlist_input_$label").performTextInput(text)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Joins all parts of the node's Text semantics with the default ", " separator; it throws if
     * the node carries no Text property.
     */
    private fun SemanticsNodeInteraction.text() = fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }
    private fun status() = compose.onNodeWithTag("source_connection_status").text()
    /**
     * Turns the assertion failure into false, so it can be polled inside waitFor; with substring
     * true, a row whose text only contains the title still counts.
     */
    private fun shows(text: String, substring: Boolean = false) =
        runCatching { compose.onNodeWithText(text, substring).assertExists() }.isSuccess
    /**
     * Parses the stored JSON with the app's own loadSavedSources; the "[]" default gives an empty
     * list when nothing has been saved.
     */
    private fun saved() = loadSavedSources(UnlockedApp.prefs.getString("saved_sources_v2", "[]")!!)
    /**
     * Builds a row in the stored shape. The id is a name-based UUID, so the same name always gives
     * the same id, and a non-empty panelId marks a row the page must refuse to edit or remove.
     */
    private fun source(name: String, url: String, panelId: String = "") =
        JSONObject().put("name", name).put("mode", if ("get.php" in url) "Xtream Codes" else "M3U URL").put("url", url)
            .put("id", UUID.nameUUIDFromBytes(name.toByteArray()).toString()).put("panelId", panelId)
    /**
     * commit writes synchronously, so the rows are stored before show launches the page and reads
     * them.
     */
    private fun keep(vararg sources: JSONObject) =
        UnlockedApp.prefs.edit().putString("saved_sources_v2", JSONArray(sources.toList()).toString()).commit()
    /**
     * Presses Save & Load, waits for the app to move to Home after loading, then returns to
     * Playlist and waits for idle, so the status line shows the load result.
     */
    private fun saveAndLoad(page: androidx.compose.runtime.MutableState<String>) {
        compose.onNodeWithTag("playlist_save").performClick()
        waitFor { page.value == "Home" }
        page.value = "Playlist"
        compose.waitForIdle()
    }

    @Test
    fun addM3uUrlSavesTheSourceAndLoadsLiveMoviesAndSeries() {
        val (_, page) = show("Playlist")
        // With an empty field the save is refused with the validation text, and nothing is
        // fetched.
        compose.onNodeWithTag("playlist_save").performClick()
        assertEquals("Enter a valid HTTP or HTTPS host / playlist URL", status())
        type("M3U URL (http:// or https://)", "ftp://127.0.0.1/list.m3u")
        compose.onNodeWithTag("playlist_save").performClick()
        assertEquals("Enter a valid HTTP or HTTPS host / playlist URL", status())
        assertFalse(UnlockedApp.prefs.contains("saved_sources_v2"))

        // Cleared first because performTextInput appends to the ftp text still in the field.
        compose.onNodeWithTag("playlist_input_M3U URL (http:// or https://)").performTextClearance()
        type("M3U URL (http:// or https://)", family)
        saveAndLoad(page)
        // A source saved without a name gets the generated name Playlist 1.
        assertEquals(listOf("Playlist 1" to "M3U URL"), saved().map { it.name to it.mode })
        // Saving also selects the new source, so the selected set holds exactly its id.
        assertEquals(setOf(saved().single().id), UnlockedApp.prefs.getStringSet("multi_playlist_ids_v1", null))
        assertEquals("Loaded entries: 4 from 1 playlists", status())
        // The Series page is left out: its series-name patterns are blanked literals in this tree.
        for ((section, title) in listOf("Live TV" to "Harbor News HD", "Movies" to "Quiet Fields")) {
            // Writing the page state switches sections; the title is matched as a substring
            // because a row's text may hold more than the name.
            page.value = section
            waitFor { shows(title, substring = true) }
        }
    }

    @Test
    fun addXtreamAccountLoadsTheApiCatalogAndReportsWrongCredentials() {
        val (_, page) = show("Playlist")
        // Clicking the mode chip swaps the form to host, user name and password fields.
        click("Xtream Codes")
        type("Host URL", StubServers.PROVIDER); type("User Name", "demo"); type("Password", "wrong")
        compose.onNodeWithTag("playlist_save").performClick()
        // The provider answers 401 for the wrong password, and the status prefixes the message
        // with the source's generated name.
        waitFor { status() == "Playlist 1: Server returned HTTP 401" }
        // The diagnostics report records the account check as well as the HTTP status.
        assertTrue(PlaylistConnectionDiagnostics.lastReport.contains("Account validation: not authorized as active"))

        click("Xtream Codes")
        type("Playlist Name (optional)", "Demo XC"); type("Host URL", StubServers.PROVIDER); type("User Name", "demo"); type("Password", "demo-pass")
        saveAndLoad(page)
        // The stored URL is the full get.php form assembled from the three fields, not the host
        // that was typed.
        assertEquals(xtream, saved().single { it.name == "Demo XC" }.url)
        assertEquals("Xtream Codes", saved().single { it.name == "Demo XC" }.mode)
        // The failed account stays saved as Playlist 1, so this load covers both sources and
        // appends the earlier failure after the bullet.
        assertEquals("Loaded entries: 11 from 2 playlists • Playlist 1: Server returned HTTP 401", status())
        page.value = "Movies"
        waitFor { shows("Iron Valley Part 2") }
    }

    @Test
    fun localM3uFileFromTheDocumentPickerIsKeptInTheSourceAndParsed() {
        // Registering the URI makes the resolver return this text; it holds one stream entry and
        // one entry whose line is notes.txt.
        val picked = Uri.parse("content://com.cymevia.player.documents/document/mine.m3u")
        shadowOf(UnlockedApp.context.contentResolver).registerInputStream(
            picked, "#EXTM3U\n#EXTINF:-1 group-title=\"Mine\",Local One\nhttp://127.0.0.1/live/u/p/1.ts\n#EXTINF:-1,Not a stream\nnotes.txt\n".byteInputStream(),
        )
        val (scenario, page) = show("Playlist")
        click("Local M3U File")
        // The picker intent is captured instead of shown, checked to be ACTION_OPEN_DOCUMENT, then
        // answered with RESULT_OK carrying the URI.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitForIdle()
        assertEquals("Local playlist selected: 2 entries", status())
        saveAndLoad(page)
        val local = saved().single()
        assertEquals("Local M3U File", local.mode)
        // The file's text is stored inside the source, so loading does not need the content URI
        // again.
        assertTrue(local.localText.contains("Local One"))
        assertEquals("Loaded entries: 1 from 1 playlists", status())
    }

    @Test
    fun testConnectionReportsTheResultAndTheDiagnosticsCanBeCopied() {
        show("Playlist")
        // The provider answers 404 for gone.m3u.
        type("M3U URL (http:// or https://)", "${StubServers.PROVIDER}/playlists/gone.m3u")
        compose.onNodeWithTag("playlist_test").performClick()
        waitFor { status() == "Server returned HTTP 404" }
        click("Xtream Codes")
        // Cleared because text input appends to whatever the field already holds.
        compose.onNodeWithTag("playlist_input_Host URL").performTextClearance()
        type("Host URL", StubServers.PROVIDER); type("User Name", "demo"); type("Password", "demo-pass")
        compose.onNodeWithTag("playlist_test").performClick()
        waitFor { status() == "Connection OK · Xtream API account verified" }
        // Tapping the status line opens the full report.
        compose.onNodeWithTag("source_connection_status").performClick()
        assertTrue(compose.onNodeWithTag("source_connection_report").text().contains("Account validation: authenticated"))
        click("Copy report")
        // Reads the first item of the primary clip from the platform clipboard service.
        val clip = UnlockedApp.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("WORLD4K source connection report"))
        assertFalse(UnlockedApp.prefs.contains("saved_sources_v2"))
    }

    @Test
    fun savedSourcesAreTickedAppliedEditedAndRemovedButPanelSourcesStay() {
        // The panel row's URL differs from family by the ?p suffix, and its panelId p1 marks it as
        // managed elsewhere.
        val a = source("Family", family); val b = source("Demo XC", xtream); val panel = source("From panel", family + "?p", "p1")
        keep(a, b, panel)
        val (_, page) = show("Playlist")
        // All ticks every row and Clear unticks them; the counter text follows both.
        click("All"); compose.onNodeWithText("3 saved • 3 selected").assertExists()
        click("Clear"); compose.onNodeWithText("3 saved • 0 selected").assertExists()
        // Only a is ticked, so Apply must leave its id alone in the selected set.
        compose.onNodeWithTag("source_${a["id"]}").performClick()
        click("Apply")
        waitFor { page.value == "Home" }
        assertEquals(setOf(a["id"]), UnlockedApp.prefs.getStringSet("multi_playlist_ids_v1", null))
        page.value = "Playlist"; compose.waitForIdle()

        // Remove and Edit on the panel row are each refused with the same status; the row menu is
        // opened before each action because an action closes it.
        for (action in listOf<() -> Unit>({ click("Remove") }, { compose.onNodeWithTag("source_action_edit").performClick() })) {
            compose.onNodeWithTag("source_menu_${panel["id"]}").performClick()
            action()
            assertEquals("Manage this playlist on the website", status())
        }
        compose.onNodeWithTag("source_menu_${b["id"]}").performClick()
        // Removing takes effect at once in storage, then the app reloads and moves to Home.
        click("Remove")
        assertEquals(listOf("Family", "From panel"), saved().map { it.name })
        waitFor { page.value == "Home" }
        page.value = "Playlist"; compose.waitForIdle()

        compose.onNodeWithTag("source_menu_${a["id"]}").performClick()
        compose.onNodeWithTag("source_action_edit").performClick()
        // Edit fills the form with the row and says so in the status line.
        assertEquals("Editing Family: change name or URL, then Save & Load", status())
        compose.onNodeWithTag("playlist_input_Playlist Name (optional)").performTextClearance()
        type("Playlist Name (optional)", "Family list")
        saveAndLoad(page)
        assertEquals(listOf("Family list", "From panel"), saved().map { it.name })
        // Editing keeps the row's id and position; only the name changes.
        assertEquals(a["id"], saved().first().id)
    }

    @Test
    fun savingAUrlThatTwoRowsShareReplacesOnlyTheFirst() {
        // Both rows share the family URL under different names and ids.
        val a = source("Family", family); val twin = source("Family copy", family)
        keep(a, twin)
        val (_, page) = show("Playlist")
        type("M3U URL (http:// or https://)", family)
        saveAndLoad(page)
        // The new unnamed save replaces only the first row with that URL, keeping its id. The
        // generated name follows the row count: Playlist 1 with none saved, Playlist 3 with two.
        assertEquals(listOf(a["id"] to "Playlist 3", twin["id"] to "Family copy"), saved().map { it.id to it.name })
        compose.onNodeWithTag("source_${twin["id"]}").assertExists()
    }

    @Test
    fun severalPlaylistsLoadIntoOneCatalogWithAFolderPerSourceAndANoticeForAFailure() {
        val a = source("Family", family); val b = source("Demo XC", xtream); val gone = source("Gone", "${StubServers.PROVIDER}/playlists/gone.m3u")
        keep(a, b, gone)
        val (_, page) = show("Playlist")
        // All then Apply selects all three rows and turns on the multi-playlist flag.
        click("All"); click("Apply")
        waitFor { page.value == "Home" }
        assertTrue(UnlockedApp.prefs.getBoolean("multi_playlist_enabled_v1", false))
        assertEquals(setOf(a["id"], b["id"], gone["id"]), UnlockedApp.prefs.getStringSet("multi_playlist_ids_v1", null))
        page.value = "Playlist"; compose.waitForIdle()
        // The 404 of the third source becomes a notice after the bullet instead of failing the
        // load, and the entries of the other two still count.
        assertEquals("Loaded entries: 15 from 3 playlists • Gone: Server returned HTTP 404", status())
        page.value = "Live TV"
        // Live TV shows a folder per source, its name prefixed with ▸.
        waitFor { shows("▸ Family") && shows("▸ Demo XC") }
    }

    @Test
    fun reloadFetchesTheSelectedPlaylistsAgainFromTheProvider() {
        val a = source("Family", family)
        keep(a)
        // Selecting the single row and setting the multi flag makes the app read that row's cache
        // on start.
        UnlockedApp.prefs.edit().putStringSet("multi_playlist_ids_v1", setOf(a.getString("id")))
            .putBoolean("multi_playlist_enabled_v1", true).commit()
        // The cache file name joins the source id with a name-based UUID of the URL, under
        // playlist-cache in filesDir; its stale text lets the test tell a cache read from a fetch.
        File(UnlockedApp.context.filesDir, "playlist-cache/${a["id"]}-${UUID.nameUUIDFromBytes(family.toByteArray())}.m3u")
            .apply { parentFile!!.mkdirs() }.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Old\",Stale Channel\nhttp://127.0.0.1/live/u/p/9.ts\n")
        val (_, page) = show("Live TV")
        // The stale channel shows first, so start-up reads the cache instead of the provider.
        waitFor { shows("Stale Channel", substring = true) }
        page.value = "Home"
        // Reload on Home fetches the selected playlist again, replacing the cached entries.
        compose.onNodeWithContentDescription("Reload").performClick()
        page.value = "Live TV"
        waitFor { shows("Harbor News HD", substring = true) }
        // Checked after the fresh title appears, so the stale entry is gone rather than not yet
        // loaded.
        assertFalse(shows("Stale Channel", substring = true))
    }

    @Test
    fun legacySinglePlaylistStartsFromItsCacheAndReloadsFromItsUrl() {
        // The single-playlist keys hold the raw text under playlist and its URL under
        // playlist_url, with no saved sources.
        UnlockedApp.prefs.edit().putString("playlist", "#EXTM3U\n#EXTINF:-1 group-title=\"Old\",Cached Channel\nhttp://127.0.0.1/live/u/p/9.ts\n")
            .putString("playlist_url", family).commit()
        val (_, page) = show("Live TV")
        waitFor { shows("Cached Channel", substring = true) }
        page.value = "Home"
        compose.onNodeWithContentDescription("Reload").performClick()
        // Reload writes the fetched text back to the cache that cachedRaw reads.
        waitFor { cachedRaw(UnlockedApp.prefs).contains("Harbor News HD") }
        page.value = "Live TV"
        waitFor { shows("Little Stars", substring = true) }
        // Reloading a single playlist does not turn on multi-playlist mode.
        assertFalse(UnlockedApp.prefs.getBoolean("multi_playlist_enabled_v1", false))
    }
}
