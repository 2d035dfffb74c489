/*
 * Checks the activation rules without the screens, by calling the app's functions directly: how
 * transfers map refusals to messages and keep request ids on retry, how status replies, panel
 * playlists and transfer receipts are validated, how staged sources are imported, and when the
 * activation state opens the content gate. The first two tests start StubServers; the gate test
 * uses no server. State goes through the panel and main shared preferences, which the assertions
 * read back.
 */
package com.cymevia.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DeviceRegistrar

/** The rules the activation jobs rest on: refused transfers, malformed replies, and the gate staying locked. */
@RunWith(RobolectricTestRunner::class)
class ActivationRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val panel = context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)
    private val prefs = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)

    @Test
    fun refusedTransfersShowTheirMappedMessageAndRetriesKeepTheirRequestId() {
        StubServers.start()
        // A blank key is refused before any request id is stored.
        assertEquals("Invalid Restore Key", ActivationTransfer.transfer(context, "   ").message)
        assertFalse(panel.contains("transfer_request_id"))
        // Registration gives the device its own recovery key, which is then refused as a transfer
        // key while a request id is stored.
        assertTrue(World4KDeviceApi.ensureRegistered(context).success)
        val ownKey = World4KDeviceApi.recoveryKey(context)!!
        assertEquals("This Restore Key cannot be used for this transfer", ActivationTransfer.transfer(context, ownKey).message)
        val requestId = panel.getString("transfer_request_id", null)
        // The same key with spaces around it keeps the stored request id, so a retry counts as the
        // same request; a different key gets a new id.
        assertEquals("This Restore Key cannot be used for this transfer", ActivationTransfer.transfer(context, " $ownKey ").message)
        assertEquals(requestId, panel.getString("transfer_request_id", null))
        assertEquals("Invalid Restore Key", ActivationTransfer.transfer(context, "ZZZZZZZZ").message)
        assertNotEquals(requestId, panel.getString("transfer_request_id", null))
        // Unavailable services win over the server's code; specific codes over the generic 400 and 409.
        assertEquals("Transfer service is not available yet", ActivationTransfer.error(503, "TARGET_HAS_SUBSCRIPTION"))
        assertEquals("Update the old device app before transferring", ActivationTransfer.error(409, "SOURCE_APP_UPDATE_REQUIRED"))
        // With 400, the code picks the text: TARGET_HAS_SUBSCRIPTION and RESTORE_KEY_USED each
        // have their own message.
        assertEquals("This device already has a subscription", ActivationTransfer.error(400, "TARGET_HAS_SUBSCRIPTION"))
        assertEquals("This Restore Key cannot be used for this transfer", ActivationTransfer.error(400, "RESTORE_KEY_USED"))
        // With an empty code, 429 and 500 are mapped by status alone.
        assertEquals("Too many attempts. Try again later", ActivationTransfer.error(429, ""))
        assertEquals("Transfer was not authorized", ActivationTransfer.error(403, "SOURCE_NOT_ACTIVE"))
        assertEquals("Transfer failed. Please retry", ActivationTransfer.error(500, ""))
        // None of these refusals opens the content gate.
        assertFalse(hasContentAccess(context, 0))
    }

    @Test
    fun malformedRepliesAreRefusedWhole() {
        StubServers.start()
        val reply = JSONObject().put("status", "inactive").put("mac", "aa:bb:cc:dd:ee:ff").put("device_key", "123456").put("restore_key", "ABCDEFGH")
        DeviceRegistrar.applyStatusResponse(context, reply.toString())
        // The lower-case MAC of the reply is stored upper-cased.
        assertEquals("AA:BB:CC:DD:EE:FF", panel.getString("server_mac", null))
        // An unknown status is refused before anything is written; a bad MAC or key leaves the stored one.
        assertThrows(IllegalArgumentException::class.java) { DeviceRegistrar.applyStatusResponse(context, reply.put("status", "lifetime").toString()) }
        // A known status with a short MAC and key updates status_json, while the stored MAC and
        // key keep their earlier values.
        DeviceRegistrar.applyStatusResponse(context, reply.put("status", "expired").put("mac", "AA:BB").put("device_key", "123").toString())
        assertEquals("expired", JSONObject(panel.getString("status_json", "{}")!!).getString("status"))
        assertEquals("AA:BB:CC:DD:EE:FF", panel.getString("server_mac", null))
        assertEquals("123456", panel.getString("server_device_key", null))
        // A lower-case restore key makes the status incomplete, and text that is not JSON is
        // incomplete too.
        assertFalse(DeviceRegistrationReply.completeStatus(reply.put("mac", "AA:BB:CC:DD:EE:FF").put("device_key", "123456").put("restore_key", "abcdefgh").toString()))
        assertFalse(DeviceRegistrationReply.completeStatus("<html>"))

        // The panel's list is taken whole or not at all.
        val entry = JSONObject().put("id", "p1").put("name", "Panel").put("data", JSONObject().put("type", "xtream").put("url", "http://provider.example").put("username", "u").put("password", "p"))
        assertEquals(1, PanelPlaylistSync.parse(JSONArray().put(entry).toString()).size)
        // A list with the same entry twice is refused, and so is an entry with an empty password.
        assertThrows(Exception::class.java) { PanelPlaylistSync.parse(JSONArray().put(entry).put(entry).toString()) }
        entry.getJSONObject("data").put("password", "")
        assertThrows(Exception::class.java) { PanelPlaylistSync.parse(JSONArray().put(entry).toString()) }

        // A receipt for another request or device is no receipt.
        val receipt = JSONObject().put("schema_version", 2).put("success", true).put("request_id", "r1").put("device_id", "d1")
            .put("old_subscription_removed", true).put("content_epoch", 3).put("mac", "aa:bb:cc:dd:ee:ff").put("device_key", "123456")
            .put("restore_key", "ABCDEFGH").put("status", "active").put("expires", "2030-01-01T00:00:00Z").put("playlists", JSONArray())
        // A matching receipt gives the upper-cased MAC; another request id, or an expiry holding
        // only a date, throws.
        assertEquals("AA:BB:CC:DD:EE:FF", parseActivationTransfer(receipt.toString(), "r1", "d1").mac)
        assertThrows(Exception::class.java) { parseActivationTransfer(receipt.toString(), "r2", "d1") }
        assertThrows(Exception::class.java) { parseActivationTransfer(receipt.put("expires", "2030-01-01").toString(), "r1", "d1") }

        // Staged sources that do not all load stay pending, and the saved ones stay as they were.
        prefs.edit().putString("saved_sources_v2", "[]").commit()
        // The pending list holds one number with replace set; the import returns false and neither
        // store changes.
        panel.edit().putString("transfer_sources_pending", "[1]").putBoolean("transfer_replace_sources", true).putLong("transfer_content_epoch", 4).commit()
        assertFalse(importTransferredSources(panel, prefs))
        assertEquals("[1]", panel.getString("transfer_sources_pending", null))
        assertEquals("[]", prefs.getString("saved_sources_v2", null))
        // A merge keeps the panel id and protection of the sources already saved.
        val managed = JSONObject().put("id", "0f4c2a1e-5b6d-4e7f-8a9b-0c1d2e3f4a5b").put("name", "Panel").put("url", "http://provider.example/list.m3u")
            .put("panelId", "p1").put("protected", true)
        prefs.edit().putString("saved_sources_v2", JSONArray().put(managed).toString()).commit()
        // An empty pending list without the replace flag is a merge, so the saved source must
        // survive it.
        panel.edit().putString("transfer_sources_pending", "[]").remove("transfer_replace_sources").commit()
        assertTrue(importTransferredSources(panel, prefs))
        // single() also checks that the merge left exactly one saved source.
        val kept = loadSavedSources(prefs.getString("saved_sources_v2", null)!!).single()
        assertEquals("p1" to true, kept.panelId to kept.isProtected)
    }

    @Test
    fun theGateOpensOnlyForAFreshActiveOrTrialStatusWithAnExpiryAhead() {
        val launch = System.currentTimeMillis()
        val now = launch + 60_000L
        val ahead = "2099-01-01T00:00:00Z"
        // checkedAt lies one millisecond after launch, which the gate accepts; one millisecond
        // before launch it is refused.
        val active = PanelActivationState("active", ahead, "", launch + 1)
        assertTrue(active.permitsContent(now, launch))
        assertTrue(active.copy(status = "trial").permitsContent(now, launch))
        // A trial status opens content but does not enter on its own from the Welcome screen.
        assertFalse(active.copy(status = "trial").shouldAutoEnter("Welcome", now, launch))
        assertFalse(active.copy(checkedAt = launch - 1).permitsContent(now, launch))
        // Any error text keeps the gate shut even with an active status.
        assertFalse(active.copy(error = "Connection failed. Check internet and device credentials.").permitsContent(now, launch))
        assertFalse(active.copy(status = "inactive").permitsContent(now, launch))
        // The expiry must be a full future timestamp: a date alone, a past time or an empty string
        // each keep the gate shut.
        assertFalse(active.copy(expires = "2099-01-01").permitsContent(now, launch))
        assertFalse(active.copy(expires = "2000-01-01T00:00:00Z").permitsContent(now, launch))
        assertFalse(active.copy(expires = "").permitsContent(now, launch))
        // The stored status is what the check reads: a refused device stays locked.
        panel.edit().putString("status_json", JSONObject().put("status", "inactive").put("expires", ahead).toString())
            .putLong("status_checked_at", System.currentTimeMillis()).commit()
        // hasContentAccess reads status_json and status_checked_at from the panel store, so an
        // inactive status stays locked despite a fresh check and an expiry ahead.
        assertFalse(hasContentAccess(context, 0))
    }
}
