/*
 * Calls the home screen's parsers and repositories directly: forecast and city parsing, the
 * weather and expiry repositories, the update manifest check, and the download, transfer, signer
 * and install steps of an update. The repositories take their fetch function as a lambda, so each
 * test records the URLs requested and counts them to show what gets cached. The update tests fetch
 * the manifest and APK from the servers started with StubServers.start.
 */
package com.cymevia.player

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the home jobs rest on: weather and expiry parsing, the update manifest and the refusals of a downloaded release. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val context get() = UnlockedApp.context

    /**
     * Wraps one time step in the forecast's JSON envelope.
     */
    private fun forecast(step: String) = """{"properties":{"timeseries":[$step]}}"""

    @Test
    fun weatherParsingPrefersTheHourSummaryAndRejectsOddReadings() {
        val both = forecast("""{"time":"2026-01-02T03:00:00Z","data":{"instant":{"details":{"air_temperature":-3.4}},"next_1_hours":{"summary":{"symbol_code":"snow"}},"next_6_hours":{"summary":{"symbol_code":"cloudy"}}}}""")
        // The one-hour symbol wins over the six-hour one, and the step time becomes epoch seconds:
        // 1767322800 for the UTC time given.
        assertEquals(HomeWeather(-3.4, "snow", 1767322800), parseHomeWeather(both))
        val sixOnly = forecast("""{"time":"2026-01-02T03:00:00Z","data":{"instant":{"details":{"air_temperature":21.5}},"next_6_hours":{"summary":{"symbol_code":"clearsky_day"}}}}""")
        // With no one-hour summary, the six-hour symbol is used.
        assertEquals("clearsky_day", parseHomeWeather(sixOnly).symbol)
        // A time without the ISO zone form fails to parse, and a temperature of 99.0 is refused as
        // out of range.
        assertThrows(Exception::class.java) { parseHomeWeather(both.replace("2026-01-02T03:00:00Z", "2026-01-02 03:00")) }
        assertThrows(IllegalArgumentException::class.java) { parseHomeWeather(both.replace("-3.4", "99.0")) }
        // -3.4 °C × 1.8 + 32 = 25.88, shown as 26°F. The expected 0 for 0.5 and 2 for 1.5 mean
        // halves round to the even degree.
        assertEquals("26°F", HomeWeather(-3.4, "", 0).temperature(true))
        assertEquals("0°C", HomeWeather(0.5, "", 0).temperature(false))
        assertEquals("2°C", HomeWeather(1.5, "", 0).temperature(false))
    }

    @Test
    fun citySearchKeepsPlacesWithNameAndCoordinatesAndLabelsThemOnce() {
        val raw = """{"features":[
            {"geometry":{"coordinates":[10.7389,59.9133]},"properties":{"name":"Oslo","state":"Oslo","country":"Norway"}},
            {"geometry":{"coordinates":[200.0,10.0]},"properties":{"name":"Nowhere","country":"X"}},
            {"properties":{"name":"No geometry"}},
            {"geometry":{"coordinates":[1.0,2.0]},"properties":{"name":""}}]}"""
        // Coordinates come longitude first, so Oslo is read as latitude 59.9133, longitude
        // 10.7389, and a state equal to the name is left out of the label. Longitude 200, a
        // missing geometry and an empty name each drop a place.
        assertEquals(listOf(WeatherCity("Oslo, Norway", 59.9133, 10.7389)), parseCities(raw))
        // A reply with no features list gives an empty list, not an error.
        assertEquals(emptyList<WeatherCity>(), parseCities("{}"))
    }

    @Test
    fun weatherRepositoryAsksByQueryAndCoordinatesAndReusesAForecastForAnHour() = runBlocking {
        val asked = mutableListOf<String>()
        val step = """{"time":"2026-01-02T03:00:00Z","data":{"instant":{"details":{"air_temperature":7.5}}}}"""
        // The lambda answers the city URL with an empty object and every other URL with the
        // forecast step.
        val repo = HomeWeatherRepository(context) { url -> asked += url; if ("photon" in url) "{}" else forecast(step) }
        repo.cities(" São Paulo ")
        // The query is trimmed and form-encoded: UTF-8 escapes for ã and a plus sign for the
        // space.
        assertEquals("https://photon.komoot.io/api/?q=S%C3%A3o+Paulo&limit=5", asked.last())
        val berlin = WeatherCity("Berlin", 52.51701, 13.38886)
        repo.weather(berlin)
        repo.weather(berlin)
        // Coordinates go into the forecast URL rounded to four decimals: 52.51701 becomes 52.5170
        // and 13.38886 becomes 13.3889.
        assertEquals("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=52.5170&lon=13.3889", asked.last())
        // The second Berlin call reused the first forecast, leaving one city request and one
        // forecast request.
        assertEquals(2, asked.size)
        repo.weather(WeatherCity("Oslo", 59.9133, 10.7389))
        // A different city is a separate cache entry, so it triggers a new request.
        assertEquals(3, asked.size)
    }

    @Test
    fun expiryFollowsTheAccountsStatusAndExpDate() {
        val source = SavedSource("P", "Xtream Codes", "http://p.example/get.php?username=u&password=p", "id")
        fun kind(user: String) = parseSourceExpiry("""{"user_info":$user}""", source).kind
        // An account only counts when auth is 1, and a Disabled status gives unknown, not expired.
        assertEquals("unknown", kind("""{"auth":0,"status":"Active","exp_date":"1700000000"}"""))
        assertEquals("expired", kind("""{"auth":1,"status":"Expired","exp_date":"1700000000"}"""))
        assertEquals("unknown", kind("""{"auth":1,"status":"Disabled","exp_date":"1700000000"}"""))
        assertEquals("unknown", kind("""{"auth":1,"status":"Active"}"""))
        // An exp_date of null or "0" means no end; a missing or non-numeric one gives unknown.
        assertEquals("unlimited", kind("""{"auth":1,"status":"Active","exp_date":null}"""))
        assertEquals("unlimited", kind("""{"auth":1,"status":"Active","exp_date":"0"}"""))
        assertEquals("unknown", kind("""{"auth":1,"status":"Active","exp_date":"soon"}"""))
        // The status is matched regardless of case, and the date is kept in seconds.
        assertEquals(SourceExpiry("id", "P", "date", 1700000000), parseSourceExpiry("""{"user_info":{"auth":1,"status":"active","exp_date":"1700000000"}}""", source))
        // days rounds up: 90000 seconds is 1.04 days and gives 2. A date already past gives 0, not
        // a negative count.
        assertEquals(2, SourceExpiry("id", "P", "date", 90_000).days(0))
        assertEquals(0, SourceExpiry("id", "P", "date", 10).days(20))
    }

    @Test
    fun expiryRepositoryAsksOnlyXtreamAccountsKeepsAnswersAnHourAndNotFailures() = runBlocking {
        val asked = mutableListOf<String>()
        var fail = true
        val repo = SourceExpiryRepository(context) { url ->
            asked += url
            if (fail) throw IOException("down") else """{"user_info":{"auth":1,"status":"Active","exp_date":"1900000000"}}"""
        }
        val xtream = SavedSource("X", "Xtream Codes", "http://p.example/get.php?username=u%201&password=p&type=m3u_plus", "x")
        val plain = SavedSource("M", "M3U URL", "http://p.example/list.m3u", "m")
        // The M3U source is never fetched and reports unknown; the Xtream fetch fails and also
        // reports unknown.
        assertEquals(listOf("unknown", "unknown"), repo.load(listOf(xtream, plain)).map { it.kind })
        // The account URL points at player_api.php on the same host and carries only username and
        // password: u%201 is decoded and re-encoded as u+1, and type is dropped.
        assertEquals(listOf("http://p.example/player_api.php?username=u+1&password=p"), asked)
        fail = false
        assertEquals(SourceExpiry("x", "X", "date", 1900000000), repo.load(listOf(xtream)).single())
        assertEquals(SourceExpiry("x", "X", "date", 1900000000), repo.load(listOf(xtream)).single())
        // The failure was not kept: the second load asked again and succeeded, and the third
        // reused that answer, for two requests in all.
        assertEquals(2, asked.size)
    }

    /**
     * A 64-character uppercase hex digest, used to check that it is stored in lowercase.
     */
    private val sha = "AB".repeat(32)

    /**
     * A manifest with one channel entry at versionCode 5 for this package; the caller supplies the
     * entry's remaining fields.
     */
    private fun manifest(entry: String, channel: String = "apk") = """{"$channel":{"versionCode":5,"packageName":"com.cymevia.player",$entry}}"""

    @Test
    fun updateManifestOffersOnlyANewerHttpsReleaseOfThisPackage() {
        val ok = parseUpdateRelease(manifest(""""url":"https://u.example/a.apk","sha256":"$sha","notes_i18n":{"es":"Hola"}"""), "com.cymevia.player", 4, "apk")!!
        assertEquals(sha.lowercase(), ok.sha256)
        // With no version name in the manifest, the version code is used.
        assertEquals("5", ok.versionName)
        assertEquals(mapOf("es" to "Hola"), ok.localizedNotes)
        fun offered(entry: String, installed: Long = 4, packageName: String = "com.cymevia.player", channel: String = "apk") =
            parseUpdateRelease(manifest(entry), packageName, installed, channel) != null
        // Each refusal changes one thing: an installed version that is not older, another package,
        // plain http, credentials in the URL, a digest that is not 64 hex characters, or a channel
        // the manifest has no entry for.
        assertFalse(offered(""""url":"https://u.example/a.apk","sha256":"$sha"""", installed = 5))
        assertFalse(offered(""""url":"https://u.example/a.apk","sha256":"$sha"""", packageName = "other.app"))
        assertFalse(offered(""""url":"http://u.example/a.apk","sha256":"$sha""""))
        assertFalse(offered(""""url":"https://me:pw@u.example/a.apk","sha256":"$sha""""))
        assertFalse(offered(""""url":"https://u.example/a.apk","sha256":"abc""""))
        assertFalse(offered(""""url":"https://u.example/a.apk","sha256":"$sha"""", channel = "play"))
        // The play channel needs no digest, but its URL must point to this package's store page.
        assertTrue(parseUpdateRelease(manifest(""""url":"https://play.google.com/store/apps/details?id=com.cymevia.player"""", "play"), "com.cymevia.player", 4, "play") != null)
        assertNull(parseUpdateRelease(manifest(""""url":"https://play.google.com/store/apps/details?id=other"""", "play"), "com.cymevia.player", 4, "play"))
    }

    /**
     * Runs the block and returns its exception message, which is the failure code, or null when
     * the block succeeds.
     */
    private fun code(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun aDownloadedReleaseIsRefusedWhenItsPackageHashOrVersionDisagrees() = runBlocking {
        StubServers.start()
        val release = World4KUpdateChecker.check(context)!!
        val download = World4KUpdateDownload(context)
        val folder = File(context.filesDir, "updates")
        // Each refused download leaves the updates folder empty.
        assertEquals("PACKAGE", code { runBlocking { download.fetch(release.copy(packageName = "other.app")) {} } })
        assertTrue(folder.list().orEmpty().isEmpty())
        assertEquals("HASH", code { runBlocking { download.fetch(release.copy(sha256 = "0".repeat(64))) {} } })
        assertTrue(folder.list().orEmpty().isEmpty())
        // The APK the service built says version 2: a manifest promising 3 does not match it.
        val newer = release.copy(versionCode = 3)
        assertEquals("VERSION", code { runBlocking { download.fetch(newer) {} } })
        // Checked with verify alone, the same release fails with SIZE.
        assertEquals("SIZE", code { download.verify(newer) })
    }

    @Test
    fun apkTransferIsHttpsOnlyReportsProgressAndKeepsTheServedBytes() {
        StubServers.start()
        val release = World4KUpdateChecker.check(context)!!
        for (refused in listOf("http://service.example/a.apk", "https://me@service.example/a.apk", "https://service.example/a.apk#x")) {
            // Plain http, user info and a fragment are each refused with URL.
            assertEquals("URL", code { SecureApkTransfer.safeUrl(refused) })
        }
        val target = File(context.cacheDir, "update.apk")
        val progress = mutableListOf<Int>()
        SecureApkTransfer.fetch(release.downloadUrl, target, { progress += it }, {})
        // Reported progress tops out at 99, not 100.
        assertEquals(99, progress.last())
        // The saved file's SHA-256 equals the manifest digest, so the file holds exactly the
        // served bytes.
        assertEquals(release.sha256, MessageDigest.getInstance("SHA-256").digest(target.readBytes()).joinToString("") { "%02x".format(it) })
    }

    @Test
    fun signerSetsMustMatchAndUnreadableSignersStopTheInstall() {
        val a = setOf("aa")
        // Equal sets pass without calling either reader; a call would throw.
        verifyUpdateSignerSets(a, a, { error("not read") }, { error("not read") })
        assertEquals("SIGNATURE", code { verifyUpdateSignerSets(a, setOf("bb"), { null }, { null }) })
        // With a set missing, the readers are consulted: a null from them gives CERTIFICATE_READ,
        // a differing set gives SIGNATURE, and matching sets pass.
        assertEquals("CERTIFICATE_READ", code { verifyUpdateSignerSets(null, a, { null }, { a }) })
        assertEquals("SIGNATURE", code { verifyUpdateSignerSets(a, null, { setOf("bb") }, { setOf("bb") }) })
        verifyUpdateSignerSets(null, a, { a }, { a })
    }

    @Test
    fun failuresGiveACodeAndATextInTheAppLanguage() {
        // SSL errors map to TLS, an IllegalArgumentException maps to its message, and other IO
        // errors map to NETWORK_OR_STORAGE.
        assertEquals("TLS", updateFailureCode(SSLException("handshake")))
        assertEquals("HASH", updateFailureCode(IllegalArgumentException("HASH")))
        assertEquals("NETWORK_OR_STORAGE", updateFailureCode(IOException("connection reset")))
        assertEquals("es", appLanguageCode("Español"))
        // A language name with no mapping falls back to en.
        assertEquals("en", appLanguageCode("Shqiptare"))
        assertEquals("La firma es distinta. Contacta con soporte; conserva la aplicación. [SIGNATURE]", updateFailureText(appLanguageCode("Español"), "SIGNATURE"))
        // Even an unknown code gets a text ending in that code in brackets.
        assertTrue(updateFailureText("en", "ODD").endsWith("[ODD]"))
    }

    @Test
    fun installHandsTheApkToTheInstallerThroughTheFileProviderOrAsksForPermission() {
        StubServers.start()
        val release = World4KUpdateChecker.check(context)!!
        val download = World4KUpdateDownload(context)
        SecureApkTransfer.fetch(release.downloadUrl, download.file(release), {}, {})
        val application = shadowOf(UnlockedApp.context as android.app.Application)
        // Without install permission, install returns false and opens the unknown-sources settings
        // for this package.
        assertFalse(download.install(release))
        val settings = application.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.cymevia.player", settings.dataString)
        // Once the package may request installs, the APK goes to a view intent with the file
        // provider's content URI, the APK MIME type and a read grant.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(download.install(release))
        val installer = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.cymevia.player.updates/updates/${download.file(release).name}", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
