/*
 * Launches the app through its launcher intent, with the stub servers running, and waits for the
 * Welcome screen to report the device inactive. It then checks that the MAC and device key on
 * screen match what registration saved in the panel preferences. Last, it confirms that Continue
 * neither leaves the screen nor grants content access.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the launcher opens MainActivity, the device registers and the Welcome screen stays locked. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Coroutine work queues on a StandardTestDispatcher and only runs while the rule waits or
     * idles, so each check below comes after a waitUntil or waitForIdle.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun launcherStartShowsWelcomeWithTheRegisteredDeviceAndStaysLocked() {
        StubServers.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            // Waits up to 60 seconds for registration to finish; runCatching turns a missing node
            // into false so the polling goes on instead of failing.
            compose.waitUntil(60_000) { runCatching { compose.onNodeWithText("Device inactive").assertExists() }.isSuccess }
            val panel = context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)
            assertEquals("inactive", JSONObject(panel.getString("status_json", "{}")!!).getString("status"))
            compose.onNodeWithTag("welcome_mac").assertIsDisplayed().assertTextEquals(panel.getString("server_mac", "")!!)
            compose.onNodeWithTag("welcome_device_key").assertTextEquals(panel.getString("server_device_key", "")!!)
            compose.onNodeWithTag("welcome_qr").assertIsDisplayed()
            // An inactive device must not get past Welcome: after the click and an idle pass, the
            // Continue button is still on screen.
            compose.onNodeWithTag("welcome_continue").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("welcome_continue").assertIsDisplayed()
            assertFalse(hasContentAccess(context, 0))
        }
    }
}
