/*
 * Shared function that ignores its argument and always returns null.
 */
package com.cymevia.player

private object NullGridItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
