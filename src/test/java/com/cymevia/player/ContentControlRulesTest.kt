/*
 * Exercises ContentControlStore and the two keypad handlers directly, without composing any
 * screen. It covers PIN storage and changes, the wrong-PIN lockout, the three-stage PIN-change
 * keypad, and how hidden, locked and ordered entries survive a new store over the same preferences
 * and feed prepareBrowseCatalog. The keypad tests hold their state in Compose mutable states,
 * which is why applyStateWrites runs after each test.
 */
package com.cymevia.player

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules parental control, hiding, locking and ordering rest on (ContentControlStore and the PIN keypads). */
@RunWith(RobolectricTestRunner::class)
class ContentControlRulesTest {
    /**
     * The same preferences file the store writes to; reading it back here shows what a relaunch
     * would see.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("world4k", Context.MODE_PRIVATE)

    /**
     * The store and keypad states are written here outside any composition. Their change notice is
     * posted to the main looper: run it, or the next test's compositions wait for it forever.
     */
    @After
    fun applyStateWrites() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pinIsKeptAsASaltedPbkdf2HashOfSixDigits() {
        val store = ContentControlStore(prefs)
        // With no PIN stored nothing verifies, not even the factory PIN.
        assertFalse(store.verifyPin("000000"))
        assertFalse(store.createPin("12345"))
        assertFalse(store.createPin("12345a"))
        assertTrue(store.createPin("482913"))
        assertFalse("a second PIN is never created over the first", store.createPin("111111"))
        val salt = Base64.decode(prefs.getString("control_pin_salt", ""), Base64.DEFAULT)
        val hash = prefs.getString("control_pin_hash", "")!!
        // The hash is recomputed from the stored salt: PBKDF2 with HMAC-SHA1, 150000 iterations
        // and a 256-bit key, written as lowercase hex. The stored value must match exactly that
        // encoding.
        val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec("482913".toCharArray(), salt, 150000, 256))
            .encoded.joinToString("") { "%02x".format(it) }
        assertEquals(16, salt.size)
        assertEquals(expected, hash)
        // No stored value holds the PIN in clear text.
        assertFalse(prefs.all.values.any { it.toString().contains("482913") })
        assertTrue(store.verifyPin("482913"))
        assertFalse(store.verifyPin("482914"))
        store.ensureFactoryPin()
        assertTrue("the factory PIN never replaces a PIN", store.verifyPin("482913"))

        // changePin needs the current PIN to verify and the new one to have six digits; a
        // successful change also draws a new salt.
        assertFalse(store.changePin("000000", "135790"))
        assertFalse(store.changePin("482913", "13579"))
        assertTrue(store.changePin("482913", "135790"))
        assertNotEquals(salt.toList(), Base64.decode(prefs.getString("control_pin_salt", ""), Base64.DEFAULT).toList())
        assertTrue(store.verifyPin("135790"))
        assertFalse(store.verifyPin("482913"))

        // A salt that does not decode as Base64 makes verification fail instead of throwing.
        prefs.edit().putString("control_pin_salt", "not base64 ***").commit()
        assertFalse(store.verifyPin("135790"))
    }

    @Test
    fun factoryPinIsCreatedOnlyWhereNoneExists() {
        val store = ContentControlStore(prefs)
        store.ensureFactoryPin()
        assertTrue(store.hasPin())
        assertTrue(store.verifyPin("000000"))
    }

    @Test
    fun wrongPinsAreRefusedAndFiveInARowLockTheKeypad() {
        val store = ContentControlStore(prefs).apply { ensureFactoryPin() }
        val failures = mutableIntStateOf(0)
        val pin = mutableStateOf("")
        val error = mutableStateOf("")
        val lockedUntil = mutableStateOf(0L)
        val prompt = mutableStateOf(true)
        var opened = 0
        // key sends one keypad press to contentStoreKeyAction with the shared states; opened
        // counts successful unlocks.
        fun key(k: String) = contentStoreKeyAction(k, store, { opened++ }, failures, pin, error, lockedUntil, prompt)
        fun enter(digits: String) { digits.forEach { key(it.toString()) }; key("OK") }

        "12345678".forEach { key(it.toString()) }
        assertEquals("a PIN has six digits at most", "123456", pin.value)
        key("⌫")
        assertEquals("12345", pin.value)
        // The five-digit attempt already counts as a failure, so three more bring the count to 4,
        // still short of a lock.
        key("OK")
        assertEquals("Wrong PIN", error.value)
        assertEquals("", pin.value)
        repeat(3) { enter("111111") }
        assertEquals(4, failures.intValue)
        assertEquals(0L, lockedUntil.value)
        // The fifth wrong PIN in a row sets lockedUntil in the future and shows the 30-second
        // wait.
        enter("222222")
        assertTrue(lockedUntil.value > System.currentTimeMillis())
        assertEquals("Too many wrong PINs. Try again in 30 s", error.value)
        enter("000000")
        assertEquals("the right PIN is refused while locked", 0, opened)
        assertTrue(prompt.value)
        assertEquals("", pin.value)

        // Moving lockedUntil into the past ends the lock; the right PIN then opens once, closes
        // the prompt, and resets both the counter and the message.
        lockedUntil.value = System.currentTimeMillis() - 1
        enter("000000")
        assertEquals(1, opened)
        assertFalse(prompt.value)
        assertEquals(0, failures.intValue)
        assertEquals("", error.value)
    }

    @Test
    fun parentalKeypadFillsTheCurrentThenTheNewThenTheConfirmedPin() {
        val pin = mutableStateOf("")
        val newPin = mutableStateOf("")
        val confirm = mutableStateOf("")
        val changing = mutableStateOf(false)
        val calls = mutableListOf<String>()
        fun key(k: String, enabled: Boolean = false) =
            contentKeyCallbackAction(k, enabled, { calls += "enable $it" }, { calls += "change $it" }, pin, newPin, confirm, changing)

        "1234567".forEach { key(it.toString()) }
        assertEquals("123456", pin.value)
        assertEquals("", newPin.value)
        // With the lock on, OK passes the opposite state to the enable callback, recorded as
        // "enable false".
        key("OK", enabled = true)
        changing.value = true
        "65432198765".forEach { key(it.toString()) }
        // In changing mode, digits fill the new PIN up to six and then the confirmation, so the
        // eleven digits above give 654321 and 98765.
        assertEquals("654321", newPin.value)
        assertEquals("98765", confirm.value)
        // ⌫ removes from the field being filled, here the confirmation: 98765 becomes 987.
        key("⌫")
        key("⌫")
        assertEquals("987", confirm.value)
        key("OK")
        assertEquals(listOf("enable false", "change 654321"), calls)
    }

    @Test
    fun hiddenLockedAndOrderedContentIsKeptAcrossLaunches() {
        val store = ContentControlStore(prefs)
        // The item's id contains a pipe, the key separator; the saved key percent-encodes it, as
        // the relaunch check shows.
        val piped = ManageTarget("Live", "Item", "http://a/x|y.ts", "Piped", listOf("http://a/1.ts", "http://a/x|y.ts", "http://a/2.ts"))
        val news = ManageTarget("Live", "Group", "News", "News", listOf("News", "Sports", "Kids"))
        store.toggleHidden(piped)
        store.toggleLock(news)
        assertFalse("a lock holds only while parental control is on", store.isProtected("Live", "News", "http://a/1.ts"))
        store.updateParentalEnabled(true)
        // News is first among its peers and cannot move up; moving down swaps it with Sports, and
        // an id that is not among the peers is refused.
        assertFalse(store.move(news, -1))
        assertTrue(store.move(news, 1))
        assertFalse(store.move(news.copy(id = "Weather"), 1))

        val relaunched = ContentControlStore(prefs)
        assertEquals(setOf("Live|Item|http%3A%2F%2Fa%2Fx%7Cy.ts"), relaunched.hidden)
        assertTrue(relaunched.isHidden("Live", "Item", "http://a/x|y.ts"))
        assertEquals("Piped", relaunched.label("Live|Item|http%3A%2F%2Fa%2Fx%7Cy.ts"))
        assertTrue(relaunched.isProtected("Live", "News", "http://a/1.ts"))
        assertFalse(relaunched.isProtected("Movies", "News", "http://a/1.ts"))
        assertEquals("[\"Sports\",\"News\",\"Kids\"]", JSONObject(prefs.getString("control_order_v1", "{}")!!).getString("Live|Group"))
        // Peers the saved order has not seen follow the saved ones in their own order.
        assertEquals(listOf("Sports", "News", "Kids", "Weather", "Music"), relaunched.ordered("Live|Group", listOf("Weather", "Kids", "News", "Sports", "Music")) { it })

        val catalog = listOf(
            Channel("One", "http://a/1.ts", "News"), Channel("Piped", "http://a/x|y.ts", "News"), Channel("Ball", "http://a/2.ts", "Sports"),
        )
        // The hidden Piped entry drops out and the groups follow the saved order, Sports then
        // News, while the entries keep the catalog order.
        val views = prepareBrowseCatalog(catalog, relaunched.hidden, relaunched.orderSnapshot, "Source order", "Source order", emptySet(), emptyList())
        assertEquals(listOf("Sports", "News"), views.liveIndex.groups)
        assertEquals(listOf("One", "Ball"), views.liveIndex.entries.map { it.name })

        // restore and a second toggleLock undo both rules, and a fresh store reads them as gone.
        relaunched.restore("Live|Item|http%3A%2F%2Fa%2Fx%7Cy.ts")
        relaunched.toggleLock(news)
        assertTrue(ContentControlStore(prefs).hidden.isEmpty())
        assertFalse(ContentControlStore(prefs).isLocked("Live", "Group", "News"))
    }
}
