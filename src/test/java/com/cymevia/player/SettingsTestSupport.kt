package com.cymevia.player

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the settings-area tests share: a two-source catalog from the provider stand-in, remote keys, dialog nodes. */
internal object SettingsTestSupport {
    val DEMO_ID = UUID.nameUUIDFromBytes("demo".toByteArray()).toString()

    /** The demo panel's M3U and the family playlist, both selected, as the Playlist page leaves them. */
    fun selectProviderSources() {
        val sources = listOf(
            SavedSource("Demo panel", "M3U URL", "${StubServers.PROVIDER}/get.php?username=demo&password=demo-pass&type=m3u_plus&output=ts", DEMO_ID),
            SavedSource("Family", "M3U URL", "${StubServers.PROVIDER}/playlists/family.m3u", UUID.nameUUIDFromBytes("family".toByteArray()).toString()),
        )
        saveSources(UnlockedApp.context, sources)
        UnlockedApp.prefs.edit().putStringSet(MULTI_IDS, sources.map { it.id }.toSet()).putBoolean(MULTI_ENABLED, true).commit()
    }

    /** Sets up hidden, locked or ordered content as the app's store keeps it, before the app starts. */
    fun controls(setup: ContentControlStore.() -> Unit) {
        ContentControlStore(UnlockedApp.prefs).setup()
        // The store's states were written outside any composition: let the snapshot system know.
        Snapshot.sendApplyNotifications()
    }

    /** A remote key, sent to the dialog on top when one shows (its window has the focus), else to the activity. */
    fun ActivityScenario<ComponentActivity>.key(code: Int, action: Int, repeat: Int = 0) = onActivity {
        val event = KeyEvent(0, 0, action, code, repeat)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.dispatchKeyEvent(event) else (it as Activity).dispatchKeyEvent(event)
    }

    fun ActivityScenario<ComponentActivity>.press(code: Int) {
        key(code, KeyEvent.ACTION_DOWN)
        key(code, KeyEvent.ACTION_UP)
    }

    /** OK held down: the key repeats before it is released. */
    fun ActivityScenario<ComponentActivity>.longOk() {
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 1)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
    }

    fun inDialog(text: String): SemanticsMatcher = hasText(text) and hasAnyAncestor(isDialog())

    fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 60_000) =
        waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls what [matcher] finds into view in the scrolling body around it, as D-pad focus would. The body scrolls
     * in an effect, which a standard test dispatcher runs only as the clock moves; performScrollTo asks again and
     * again without moving it. So the scroll is asked for once, and waitUntil moves the clock until it is in view.
     */
    fun ComposeTestRule.scrollIntoView(matcher: SemanticsMatcher) {
        val body = onAllNodes(hasScrollAction() and hasAnyDescendant(matcher))
        fun outside(): Float {
            val node = onNode(matcher).fetchSemanticsNode()
            val box = body.onLast().fetchSemanticsNode()
            val top = node.positionInRoot.y - box.positionInRoot.y
            val bottom = top + node.size.height - box.size.height
            return if (top < 0) top else if (bottom > 0) minOf(top, bottom) else 0f
        }
        if (body.fetchSemanticsNodes().isEmpty()) return
        val by = outside()
        if (by != 0f) {
            body.onLast().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }
            waitUntil(60_000) { outside() == 0f }
        }
    }

    /** Lets [millis] pass: real time (Media3 times audio, the app's network threads run by it), Robolectric's clock with the main looper, and Compose's clock. */
    fun ComposeTestRule.pass(millis: Long) {
        repeat((millis / 50).toInt()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            mainClock.advanceTimeBy(50)
        }
        waitForIdle()
    }

    fun ComposeTestRule.clickInDialog(text: String) {
        // Keys in a scrolling dialog body are scrolled into view first.
        scrollIntoView(inDialog(text))
        onNode(inDialog(text)).performClick()
        waitForIdle()
    }

    /** Presses the tile of the settings page with this (untranslated) label. */
    fun ComposeTestRule.openSetting(label: String) {
        waitFor(hasTestTag("settings_grid"))
        onNode(hasTestTag("settings_grid")).performScrollToNode(hasTestTag("setting_$label"))
        onNode(hasTestTag("setting_$label")).performClick()
        waitForIdle()
    }
}
