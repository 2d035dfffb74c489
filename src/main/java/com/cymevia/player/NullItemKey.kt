/*
 * A key function that ignores its argument and always returns null.
 */
package com.cymevia.player

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
