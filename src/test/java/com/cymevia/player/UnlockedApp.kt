package com.cymevia.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Tests of the pages behind the licence check begin behind it. The stand-in backend never
 * activates a device, so a test records an active status as an activated device's status reply
 * would, and composes the app's root ([World4KAppRoot]) with the check's answer for it, on the given page.
 */
object UnlockedApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)

    /** Records a fresh "active" status that expires in 30 days. */
    fun activate() {
        val expires = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + 30L * 86_400_000L))
        context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE).edit()
            .putString("status_json", JSONObject().put("status", "active").put("expires", expires).toString())
            .remove("status_error").putLong("status_checked_at", System.currentTimeMillis()).commit()
    }

    /** The view and every view below it, parents first. */
    fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Shows the app behind the check on [page]; the returned holder moves between pages. */
    fun show(page: String = "Home"): Pair<ActivityScenario<ComponentActivity>, MutableState<String>> {
        StubServers.start()
        val launchedAt = System.currentTimeMillis()
        activate()
        shadowOf(context.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName },
        )
        val pageState = mutableStateOf(page)
        val scenario = ActivityScenario.launch(ComponentActivity::class.java)
        scenario.onActivity {
            it.setContent {
                val access = rememberPanelActivation()
                val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
                World4KAppRoot(launchedAt, access, now, access.permitsContent(now.longValue, launchedAt), pageState, 0)
            }
        }
        return scenario to pageState
    }
}
