/*
 * A key function that gives every category name a null key.
 */
package com.cymevia.player

object CategoryRowNoKey : Function1<String, Any?> {
    override fun invoke(it: String): Any? = null
}
