/*
 * Shared callback that does nothing, for calls that require one but need no follow-up.
 */
package com.cymevia.player

internal object StableLiveDeckNoop : () -> Unit {
    override fun invoke() {}
}
