/*
 * Builds the customer site's account link for a device, passing the MAC URL-encoded as the mac
 * query parameter.
 */
package com.cymevia.player

import java.net.URLEncoder

const val CUSTOMER_SITE = "https://www.sample-site.example"

fun customerDeviceUrl(mac: String): String {
    val encodedMac = URLEncoder.encode(mac, "UTF-8")
    return "$CUSTOMER_SITE?mac=$encodedMac#account"
}
