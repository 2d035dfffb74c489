/*
 * Holds cookies in memory for one jar instance: saving drops expired cookies, replaces those with
 * the same name, domain and path, and evicts the oldest beyond 64. Loading prunes expired cookies
 * and returns those matching the URL.
 */
package com.cymevia.player

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PlaylistSessionCookies : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
        for (cookie in incoming) {
            cookies.removeAll {
                it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
            }
            // An already expired incoming cookie only deletes its stored match.
            if (cookie.expiresAt > now) cookies += cookie
        }
        while (cookies.size > 64) cookies.removeAt(0)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
        return cookies.filter { it.matches(url) }
    }
}
