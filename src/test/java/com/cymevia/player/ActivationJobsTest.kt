/*
 * Drives the app from its launch intent under Robolectric with StubServers running, and checks the
 * activation screens end to end: the transfer page, previous-device recovery, the reseller dialog,
 * backend-driven status, playlists and presence, the tutorial video, and the device information
 * panel. Most tests start through launch, which starts the servers, launches MainActivity and
 * waits for the locked-screen text. Input goes either through press, which sends key pairs to the
 * activity and waits for Compose to settle, or through Compose semantic actions. The panel and
 * main shared preferences carry state from the app to the assertions, and several tests end by
 * checking that content access is still refused.
 */
package com.cymevia.player

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymevia.player.SettingsTestSupport.scrollIntoView
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The activation jobs from the launcher's start, against the device backend's stand-in (stubs/device_backend.py). */
@RunWith(RobolectricTestRunner::class)
class ActivationJobsTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches; with
     * StandardTestDispatcher, coroutines are queued rather than run eagerly, so the waits decide
     * when they advance.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The panel store holds what the server reported for this device (server_mac,
     * server_device_key, status_json, device_id, content_epoch), which the tests read back.
     */
    private val panel get() = context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)

    /**
     * The inactive parameter is the locked-screen text to wait for, so a test running in another
     * app language passes its translation, as the German case does.
     */
    private fun launch(inactive: String = "Device inactive"): ActivityScenario<MainActivity> {
        StubServers.start()
        // The intent comes from the package manager, so the activity starts the way the launcher
        // would start it.
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        waitForText(inactive)
        return scenario
    }

    /**
     * assertExists throws while no node has the text, and runCatching turns that into false, so
     * the wait ends on the first success or fails after timeout milliseconds (60 000 by default).
     */
    private fun waitForText(text: String, timeout: Long = 60_000) =
        compose.waitUntil(timeout) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    /**
     * Each key goes to the activity as ACTION_DOWN then ACTION_UP, and Compose settles before the
     * next key, so focus has moved before the following press.
     */
    private fun press(scenario: ActivityScenario<MainActivity>, vararg keys: Int) = keys.forEach { key ->
        scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        compose.waitForIdle()
    }

    @Test
    fun transferFromWelcomeIsRefusedWithTheMappedErrorAndBackToLoginReturns() = launch().use { scenario ->
        // The D-pad starts on Continue; Transfer lies to its right.
        press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        // Center on Transfer opens the transfer page, whose title tag must now exist.
        compose.onNodeWithTag("transfer_title").assertExists()
        compose.onNodeWithTag("transfer_key").performTextInput("zz-zz zz")
        // Submit stays disabled for this first entry; performTextInput appends the next text to
        // it, and only then is submit clicked.
        compose.onNodeWithTag("transfer_submit").assertIsNotEnabled()
        compose.onNodeWithTag("transfer_key").performTextInput("zz9")
        compose.onNodeWithTag("transfer_submit").performClick()
        // The refusal comes back from the server, so the message is waited for before its text is
        // checked.
        compose.waitUntil(60_000) { runCatching { compose.onNodeWithTag("transfer_message").assertExists() }.isSuccess }
        compose.onNodeWithTag("transfer_message").assertTextEquals("Invalid Restore Key")
        compose.onNodeWithText("Back to Login").performClick()
        compose.onNodeWithTag("welcome_continue").assertExists()
        // The refused transfer leaves content locked.
        assertFalse(hasContentAccess(context, 0))
    }

    @Test
    fun backOnTheTransferPageReturnsToWelcome() {
        launch().use { scenario ->
            press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.onNodeWithTag("transfer_title").assertExists()
            // Back is sent as a key press, so it goes through the activity's key handling rather
            // than a click.
            press(scenario, KeyEvent.KEYCODE_BACK)
            compose.waitUntil(60_000) { runCatching { compose.onNodeWithTag("welcome_continue").assertExists() }.isSuccess }
            // The Back key must have returned to welcome without finishing the activity.
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }

    @Test
    fun recoveryOfThePreviousDeviceIsRefusedAndTheDialogStaysOpen() = launch().use {
        // The recovery key of this installation, read after launch has registered it.
        val restoreKey = World4KDeviceApi.recoveryKey(context)!!
        compose.onNodeWithText("Recover previous device").performClick()
        compose.onNodeWithTag("recovery_submit").assertIsNotEnabled()
        // MAC and device key come from what registration stored; with only these two fields
        // filled, submit stays disabled.
        compose.onNodeWithTag("recovery_mac").performTextInput(panel.getString("server_mac", "")!!)
        compose.onNodeWithTag("recovery_device_key").performTextInput(panel.getString("server_device_key", "")!!)
        compose.onNodeWithTag("recovery_submit").assertIsNotEnabled()
        compose.onNodeWithTag("recovery_restore_key").performTextInput(restoreKey)
        compose.onNodeWithTag("recovery_submit").performClick()
        waitForText("This installation has no activation to recover")
        // The submit button still exists after the refusal, so the dialog stayed open.
        compose.onNodeWithTag("recovery_submit").assertExists()
        assertFalse(hasContentAccess(context, 0))
    }

    @Test
    fun resellerCodeIsRefusedAndTheDialogShowsTheFailure() = launch().use {
        // Change reseller is scrolled into view before it is clicked.
        compose.scrollIntoView(hasText("Change reseller"))
        compose.onNodeWithText("Change reseller").performClick()
        compose.onNodeWithText("Create code").performClick()
        waitForText("Could not create a code. Check the connection and retry.")
    }

    @Test
    fun presenceStatusPanelPlaylistsAndBackupFollowTheBackend() {
        // This installation's MAC is the one the stand-in's data file assigns playlists and moved content to.
        context.getSharedPreferences("world4k_device", Context.MODE_PRIVATE).edit().putString("installation_id", "A-PANEL-DEVICE-1").commit()
        // A random ANDROID_ID of 16 hex characters, taken from a UUID with its dashes removed, so
        // it differs on each run.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
        launch().use { scenario ->
            val prefs = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)
            // The moved content comes with the status reply, the panel's list with the playlists reply; both are
            // selected, and the root takes the download they mark as pending.
            compose.waitUntil(60_000) { prefs.getStringSet("multi_playlist_ids_v1", emptySet())!!.size == 2 && !prefs.contains("panel_download_pending") }
            val sources = JSONArray(prefs.getString("saved_sources_v2", "[]"))
            // The moved list comes before the panel's list in the saved order.
            assertEquals(listOf("Moved list", "Panel news"), (0 until sources.length()).map { sources.getJSONObject(it).getString("name") })
            assertEquals(2L, panel.getLong("content_epoch", 0))
            waitForText("Device recovery and saved-data backup are ready")
            // Polling uses 15 000 ms with the true argument and 60 000 ms without it.
            assertEquals(15_000L, AdaptivePolling.intervalMillis(context, true))
            assertEquals(60_000L, AdaptivePolling.intervalMillis(context))
            val deviceId = panel.getString("device_id", "")!!
            // The device record turns online from the app's heartbeats; after moving the activity
            // to CREATED the test waits for it to turn offline, and the default of true keeps a
            // missing key from ending that wait early.
            compose.waitUntil(60_000) { backendDevice(deviceId).optBoolean("online") }
            scenario.moveToState(Lifecycle.State.CREATED)
            compose.waitUntil(60_000) { !backendDevice(deviceId).optBoolean("online", true) }
            assertFalse(hasContentAccess(context, 0))
        }
    }

    /** The stand-in's record of a device (stubs/state/devices.json), as the heartbeats left it. */
    private fun backendDevice(deviceId: String): JSONObject {
        // Any read or parse failure, including a device not yet in the file, gives an empty
        // object, so the waits above keep polling instead of failing.
        return runCatching { JSONObject(File(StubServers.root, "stubs/state/devices.json").readText()).getJSONObject(deviceId) }.getOrDefault(JSONObject())
    }

    @Test
    fun tutorialsListPlaysAVideoAndAnEmptyLanguageSaysSo() {
        launch().use {
            compose.onNodeWithText("?").performClick()
            waitForText("Add a playlist")
            compose.onNodeWithText("Add a playlist").performClick()
            // The PlayerView is looked up in the view tree under the root that shows the tutorial
            // list.
            val playerView = findView<PlayerView>(compose.onNodeWithText("Add a playlist").fetchSemanticsNode().root as ViewRootForTest)
            val player = playerView.player!!
            // The player's clock moves with the main looper's; the half-second video plays to its end.
            val deadline = System.currentTimeMillis() + 20_000
            // Each turn sleeps 20 ms of real time and advances the main looper by 50 ms; after 20
            // s of real time the check fails with the last playback state.
            while (player.playbackState != Player.STATE_ENDED) {
                check(System.currentTimeMillis() < deadline) { "playback state ${player.playbackState}" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            assertEquals(500L, player.duration)
            // The played item is the English playlists tutorial video.
            assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/tutorial-video/playlists/en"))
        }
        // With the stored language set to Deutsch, the locked-screen text and the empty-tutorial
        // message are both in German.
        context.getSharedPreferences("world4k", Context.MODE_PRIVATE).edit().putString("language", "Deutsch").commit()
        launch("Gerät inaktiv").use {
            compose.onNodeWithText("?").performClick()
            waitForText("Noch keine Anleitung hochgeladen")
        }
    }

    /**
     * Walks the view tree level by level: each level holds the children of the previous level's
     * view groups, and the sequence stops at an empty level. The first view of type T in that
     * order is returned, and first throws when there is none.
     */
    private inline fun <reified T : View> findView(root: ViewRootForTest): T =
        generateSequence(listOf(root.view)) { level -> level.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<T>().first()

    @Test
    fun deviceInformationFromThePlaylistDashboardShowsTheIdentityAndBackCloses() {
        // This test starts from UnlockedApp.show on the Playlist screen, not from launch.
        val (scenario, _) = UnlockedApp.show("Playlist")
        scenario.use {
            waitForText("Device Information")
            compose.onNodeWithText("Device Information").performClick()
            val installation = StableDeviceIdentity.installation(context)
            // The expected MAC and one-time code are computed here from the same installation; the
            // code uses the current time.
            compose.onNodeWithTag("device_info_mac").assertTextEquals(DeviceMacIdentity.virtualMac(installation))
            compose.onNodeWithTag("device_info_otp").assertTextEquals(rollingOtp(installation, System.currentTimeMillis()))
            val expires = JSONObject(panel.getString("status_json", "{}")!!).getString("expires")
            // Only the first ten characters of the stored expiry, the date part of an ISO
            // timestamp, are shown.
            compose.onNodeWithTag("device_info_expires").assertTextEquals(expires.take(10))
            // No activation time is shown, so the panel prints its fallback text.
            compose.onNodeWithTag("device_info_activated_at").assertTextEquals("Not available")
            // The content expiry line is waited for, since it can change after the panel first
            // appears.
            compose.waitUntil(60_000) { runCatching { compose.onNodeWithTag("device_info_content_expiry").assertTextEquals("No sources selected") }.isSuccess }
            compose.onNodeWithTag("device_info_back").performClick()
            // Back removes the panel and leaves the dashboard button in place.
            compose.onNodeWithTag("device_info").assertDoesNotExist()
            compose.onNodeWithText("Device Information").assertExists()
        }
    }
}
