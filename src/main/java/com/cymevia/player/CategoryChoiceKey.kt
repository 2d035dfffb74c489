/*
 * Adapts a per-string key function into an index-based one by reading items at that index.
 */
package com.cymevia.player

class CategoryChoiceKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
