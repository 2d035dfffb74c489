/*
 * Adapts a per-string content-type function into an index-based one by reading items at that
 * index.
 */
package com.cymevia.player

class CategoryChoiceContentType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = contentType.invoke(items.get(index))
}
