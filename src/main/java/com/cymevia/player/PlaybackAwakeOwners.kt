/*
 * Lets several owners keep a View's screen on at once, and restores the view's own keepScreenOn
 * value once no owner is active. The original value is captured on the first update. Weak keys
 * stop tracked views from being held in memory.
 */
package com.cymevia.player

import android.view.View
import java.util.HashSet
import java.util.WeakHashMap

object PlaybackAwakeOwners {
    private val views = WeakHashMap<View, Owners>()

    fun update(view: View, owner: Any, active: Boolean) {
        val owners = views.getOrPut(view) { Owners(view.keepScreenOn) }
        if (active) owners.active += owner else owners.active -= owner
        view.keepScreenOn = owners.original || owners.active.isNotEmpty()
    }

    fun release(view: View, owner: Any) {
        val owners = views[view] ?: return
        owners.active -= owner
        view.keepScreenOn = owners.original || owners.active.isNotEmpty()
        if (owners.active.isEmpty()) views.remove(view)
    }

    private data class Owners(
        val original: Boolean,
        val active: MutableSet<Any> = HashSet(),
    )
}
