package com.cymevia.player

/**
 * VOD-local wake: the key press that reveals the rail is consumed once,
 * and its own auto-repeat and released edge are absorbed as well.
 */
class VodRevealGate {
    private var held: Int? = null

    /** Returns true when the key is consumed and must not touch the UI. */
    fun consume(code: Int, down: Boolean, visible: Boolean, remoteMode: Boolean): Boolean {
        val locked = held
        // The held key absorbs its own repeats and release; only the release frees it.
        if (locked != null && locked == code) {
            if (!down) held = null
            return true
        }
        // Only a press arms the gate; a stray release passes through.
        if (down && vodNeedsReveal(visible, remoteMode)) {
            held = code
            return true
        }
        return false
    }
}
