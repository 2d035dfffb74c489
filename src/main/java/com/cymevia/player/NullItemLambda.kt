/*
 * Same shape: accepts any argument, including null, and returns null.
 */
package com.cymevia.player

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
