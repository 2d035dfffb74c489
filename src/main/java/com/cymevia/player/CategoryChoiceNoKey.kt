/*
 * A key function that yields null for any group string passed in.
 */
package com.cymevia.player

object CategoryChoiceNoKey : Function1<String, Any?> {
  public override fun invoke(group: String) = null
}
