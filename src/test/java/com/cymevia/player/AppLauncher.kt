package com.cymevia.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymevia.player.SettingsTestSupport.pass
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (start.sh), not a test: launches the app as the launcher would, with the
 * stand-ins of stubs/ running, presses the keys of -Dapp.keys (names of KeyEvent.KEYCODE_*, e.g.
 * DPAD_DOWN,DPAD_CENTER), lets the screen settle, and writes what is on screen to
 * target/screen.txt (and target/screen.png where Robolectric can draw).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        StubServers.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV with a remote is not in touch mode
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.pass(4_000)
            System.getProperty("app.keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { key ->
                val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
                scenario.onActivity {
                    // The key goes to the window on top (a dialog when one is open), as on a device.
                    val window = windows().lastOrNull() ?: it.window.decorView
                    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                compose.pass(1_500)
            }
            compose.pass(2_000)
            val roots = compose.onAllNodes(isRoot())
            val text = (0 until roots.fetchSemanticsNodes().size).joinToString("\n\n") { roots[it].printToString(Int.MAX_VALUE) }
            File("target/screen.txt").writeText(text + "\n")
            println(text)
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                scenario.onActivity {
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // The activity, then each dialog window centred over it.
                    windows().ifEmpty { listOf(view) }.forEach { window ->
                        canvas.save()
                        canvas.translate((view.width - window.width) / 2f, (view.height - window.height) / 2f)
                        window.draw(canvas)
                        canvas.restore()
                    }
                    File("target/screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                println("screenshot: target/screen.png")
            }
        }
    }

    /** The app's windows, bottom to top. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.filter { it.isShown }
    }
}
