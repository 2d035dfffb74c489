/*
 * Holds provider credentials and builds player_api.php URLs from them.
 */
package com.cymevia.player

data class XtreamAccount(
  val base: String,
  val user: String,
  val password: String,
) {
  override fun toString(): String = "XtreamAccount(redacted)"

  /**
   * Only user, password and stream pass through query, while action goes in as given. A blank
   * action or stream is left out.
   */
  fun api(action: String, stream: String = ""): String =
    "$base/player_api.php?username=${query(user)}&password=${query(password)}" +
      (if (action.isBlank()) "" else "&action=$action") +
      if (stream.isBlank()) "" else "&stream_id=${query(stream)}"
}
