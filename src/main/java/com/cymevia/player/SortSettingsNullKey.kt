/*
 * A key or content-type function that returns null for every item.
 */
package com.cymevia.player

private object SortSettingsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
