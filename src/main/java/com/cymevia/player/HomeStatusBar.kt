/*
 * Builds the home screen's status strip. HomeStatusBar loads subscription expiry data for the
 * saved sources and weather for a chosen city, and ticks a per-minute clock. It turns all of that
 * into plain strings for HomeStatusContent, which lays out an optional update button, an expiry
 * cell or carousel, and a weather cell. Tapping a cell opens a dialog built on HomeInfoDialog: an
 * expiry list, where picking a card sets the carousel selection, or a city search that saves the
 * unit and city through the weather repository. Changing the city restarts the weather loop, and
 * changing any source id or url restarts the expiry loop.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gold accent shared by dialog titles, frame borders and the focus highlight of status cells.
 */
private val homeGold = Color(0xFFFFC34D)

@Composable
fun HomeStatusBar(
    sources: List<SavedSource>,
    release: World4KUpdateRelease?,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Both repositories are remembered, so they are built once per composition rather than on
    // every recomposition.
    val expiryRepo = remember { SourceExpiryRepository(context) }
    val weatherRepo = remember { HomeWeatherRepository(context) }
    var expiries by remember { mutableStateOf<List<SourceExpiry>>(emptyList()) }
    var checking by remember { mutableStateOf(true) }
    // City and temperature unit start from the values the repository has saved.
    var city by remember { mutableStateOf(weatherRepo.city()) }
    var fahrenheit by remember { mutableStateOf(weatherRepo.fahrenheit()) }
    var weather by remember { mutableStateOf<HomeWeather?>(null) }
    var showCities by remember { mutableStateOf(false) }
    var expiryDialog by remember { mutableStateOf(false) }
    // Kept in whole seconds because expiryLabel compares it directly with each item's epoch.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }

    // Null, or an id no longer in the list, makes the first expiry the selected one.
    var selectedExpiryId by remember { mutableStateOf<String?>(null) }

    // Reload expiry data whenever the sources change, then once an hour.
    LaunchedEffect(sources.map { it.id to it.url }) {
        // The key holds only id and url pairs, so other source edits do not reload. Clearing first
        // keeps stale results from the previous sources off screen while the new load runs.
        expiries = emptyList()
        checking = true
        while (true) {
            expiries = expiryRepo.load(sources)
            checking = false
            kotlinx.coroutines.delay(60L * 60L * 1000L)
        }
    }

    // The loop ends only when this effect is cancelled, either by a city change or by leaving
    // composition.
    LaunchedEffect(city) {
        // Drops the previous city's weather at once, so it is never shown under the new city's
        // name.
        weather = null
        while (true) {
            // With no city the effect simply ends and the placeholder label stays; choosing a city
            // changes the key and starts a fresh loop.
            if (city == null) return@LaunchedEffect
            // Cancellation is rethrown so a city change stops the loop instead of being treated as
            // a failed fetch. Any other failure shows the placeholder until the next hourly try.
            weather = try { weatherRepo.weather(city!!) } catch (error: CancellationException) { throw error } catch (error: Exception) { null }
            kotlinx.coroutines.delay(60L * 60L * 1000L)
        }
    }
    // Refreshes the clock each minute so day counts and expired states move on without reloading
    // any data.
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis() / 1000; kotlinx.coroutines.delay(60L * 1000L) } }

    // For example, if the selected source was removed, the first remaining expiry is shown
    // instead.
    val selectedExpiry = expiries.firstOrNull { it.id == selectedExpiryId } ?: expiries.firstOrNull()
    val nearest = nearestExpiry(expiries)
    // The carousel is passed only once loading has finished and at least one expiry exists;
    // otherwise the plain EXP cell shows the summary text.
    HomeStatusContent(
        hasUpdate = release != null,
        expirySummary = if (checking) ht("Checking") else nearest?.let { "${it.name}: ${expiryLabel(it, now)}" } ?: ht("No sources"),
        weatherLabel = weather?.let { "${weatherSymbol(it.symbol)} ${it.temperature(fahrenheit)}" } ?: "☀ ${ht("Weather")}",
        cityLabel = city?.name ?: ht("Choose city"),
        onUpdate = onUpdate,
        onExpiry = { expiryDialog = true },
        onWeather = { showCities = true },
        modifier = modifier,
        expiryContent = if (checking || expiries.isEmpty()) null else { { cardModifier -> ExpiryCarousel(expiries, selectedExpiry?.id, now, { selectedExpiryId = it }, { expiryDialog = true }, cardModifier) } }
    )

    // Picking a card in the list selects it for the carousel and closes the dialog.
    if (expiryDialog) HomeInfoDialog(ht("Playlist expiry"), { expiryDialog = false }) {
        Text(tr("Content Subscription Expiry"), color = homeGold, fontSize = 11.sp)
        if (checking) Text(ht("Checking"), color = Color.White)
        if (!checking && expiries.isEmpty()) Text(ht("No sources"), color = Color.White)
        expiries.forEach { item -> ExpiryDetailCard(item, now, item.id == selectedExpiry?.id) { selectedExpiryId = item.id; expiryDialog = false } }
    }
    // A unit change is saved at once but keeps the dialog open; choosing a city saves it and
    // closes the dialog.
    if (showCities) WeatherCityDialog(weatherRepo, city, fahrenheit, { fahrenheit = it; weatherRepo.saveUnit(it) }, { city = it; weatherRepo.saveCity(it); showCities = false }) { showCities = false }
}

/**
 * Checks are substring matches in this order, so "rainandthunder" gives the thunder sign. Unknown
 * symbols fall back to the sun.
 */
private fun weatherSymbol(symbol: String): String = when {
    "thunder" in symbol -> "ϟ"
    "snow" in symbol -> "❄"
    "rain" in symbol -> "☂"
    "cloud" in symbol || "fog" in symbol -> "☁"
    else -> "☀"
}

/**
 * A "date" item whose epoch equals or precedes now counts as expired, e.g. epoch 1000 with now
 * 1000 gives "Expired". Any kind not listed here gives the undetermined label.
 */
@Composable fun expiryLabel(item: SourceExpiry, now: Long): String = when (item.kind) {
    "expired" -> ht("Expired")
    "date" -> if (item.epoch <= now) ht("Expired") else "${item.days(now)} ${ht("days left")}"
    "unlimited" -> ht("No expiry")
    else -> ht("Cannot determine expiry")
}

/**
 * Expired items rank as 0, so they sort ahead of every dated item, and ties keep list order. With
 * no dated or expired items the first item is used, and an empty list gives null.
 */
internal fun nearestExpiry(expiries: List<SourceExpiry>): SourceExpiry? =
    expiries.filter { it.kind == "date" || it.kind == "expired" }
        .minByOrNull { if (it.kind == "expired") 0L else it.epoch } ?: expiries.firstOrNull()

@Composable
fun HomeInfoDialog(title: String, onBack: () -> Unit, footerLabel: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The outer column is capped at LocalDialogHeight. The content column's non-filling weight
    // lets long content scroll while the title and footer button stay visible.
    CompactAppDialog(designHeight = 390f, onDismissRequest = onBack) {
        Column(Modifier.widthIn(max = 380.dp).fillMaxWidth().heightIn(max = LocalDialogHeight.current).background(Color(0xFF171615), RoundedCornerShape(10.dp)).border(1.dp, homeGold, RoundedCornerShape(10.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = homeGold, fontSize = 14.sp)
            Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
            CompactAction(footerLabel ?: tr("Back"), Modifier.fillMaxWidth(), onClick = onBack)
        }
    }
}

@Composable
private fun WeatherCityDialog(repo: HomeWeatherRepository, city: WeatherCity?, fahrenheit: Boolean, onUnit: (Boolean) -> Unit, onCity: (WeatherCity) -> Unit, onDismiss: () -> Unit) {
    // This search state lives only as long as the dialog is shown.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<WeatherCity>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    HomeInfoDialog(ht("Weather"), onDismiss) {
        Text(city?.name ?: ht("Choose city"), color = Color.White, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            CompactAction("°C", Modifier.weight(1f), selected = !fahrenheit) { onUnit(false) }
            CompactAction("°F", Modifier.weight(1f), selected = fahrenheit) { onUnit(true) }
        }
        OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text(tr("Search city")) }, singleLine = true)
        // Needs at least three non-blank characters, e.g. " ab " trims to two and stays disabled.
        // The search itself receives the untrimmed query.
        CompactAction(if (busy) ht("Checking") else ht("Search"), Modifier.fillMaxWidth(), enabled = query.trim().length >= 3 && !busy) {
            busy = true; failed = false
            scope.launch {
                try {
                    // The lookup runs on the IO dispatcher. An empty result and a thrown error
                    // both show "Unavailable", but after an error the previous results stay
                    // listed.
                    val found = withContext(Dispatchers.IO) { repo.cities(query) }
                    results = found
                    failed = found.isEmpty()
                } catch (error: Exception) { failed = true } finally { busy = false }
            }
        }
        if (failed) Text(ht("Unavailable"), color = Color.LightGray, fontSize = 11.sp)
        results.forEach { item -> CompactAction(item.name, Modifier.fillMaxWidth()) { onCity(item) } }
        // Attribution for the weather and place-search services used by the repository.
        Text("Weather: MET Norway • CC BY 4.0\nPlaces: © OpenStreetMap contributors • Photon", color = Color.LightGray, fontSize = 9.sp, lineHeight = 12.sp)
    }
}

/**
 * Stateless layout: every label and action comes from the caller, so it can be reused with fixed
 * values.
 */
@Composable
fun HomeStatusContent(
    hasUpdate: Boolean,
    expirySummary: String,
    weatherLabel: String,
    cityLabel: String,
    onUpdate: () -> Unit,
    onExpiry: () -> Unit,
    onWeather: () -> Unit,
    modifier: Modifier = Modifier,
    expiryContent: (@Composable (Modifier) -> Unit)? = null
) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier.testTag("home_status_frame").heightIn(min = 48.dp).clip(shape).background(Color(0xE0101117), shape).border(0.6.dp, homeGold.copy(alpha = 0.35f), shape).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The update button appears only when a release is present and takes weight 1, next to
        // 1.15 for expiry and 1 for weather.
        if (hasUpdate) {
            CompactAction("↓ ${ht("New update")}", Modifier.weight(1f).height(40.dp), selected = true, onClick = onUpdate)
        }
        // One modifier serves either branch, so the carousel and the plain cell get the same
        // weight and test tag.
        val expiryModifier = Modifier.weight(1.15f).testTag("home_exp")
        // A custom expiry view replaces the plain status cell when provided.
        if (expiryContent != null) expiryContent(expiryModifier)
        else HomeStatusCell("EXP", expirySummary, expiryModifier, onExpiry)
        HomeStatusCell(weatherLabel, cityLabel, Modifier.weight(1f).testTag("home_weather"), onWeather)
    }
}

@Composable
private fun HomeStatusCell(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    // Clipping comes before background and border so both follow the rounded shape. hasFocus also
    // catches focus held by a child, and the focused state switches the background tint, border
    // width and border opacity.
    Column(
        modifier.height(40.dp).clip(shape)
            .onFocusChanged { focused = it.hasFocus || it.isFocused }
            .background(if (focused) homeGold.copy(alpha = 0.16f) else Color(0xEA141414), shape)
            .border((if (focused) 1.5 else 0.7).dp, homeGold.copy(alpha = if (focused) 1f else 0.35f), shape)
            .focusProperties { canFocus = true }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both lines are single-line and ellipsized, so long city or source names cannot grow the
        // 40dp cell.
        Text(label, color = Color.White, fontSize = 11.sp, lineHeight = 14.sp, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = Color.White, fontSize = 9.sp, lineHeight = 11.sp, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
