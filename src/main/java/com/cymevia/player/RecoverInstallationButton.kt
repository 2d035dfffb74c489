/*
 * Builds the screen pieces for restoring an earlier installation: an outlined button, a
 * full-screen dialog with a three-field form, and a one-line status readout. The button owns all
 * form state and passes value-and-callback pairs down through RecoveryDeviceDialog to
 * RecoveryDeviceForm. The form builds its fields from RecoveryEntry and its buttons from
 * RecoveryAction. A submit launches recoverInstallation with the mutable state holders themselves.
 * Focus is wired by hand across fields and buttons so a D-pad can walk the form up and down, while
 * DeviceRecoveryStatus reads shared preferences and recomposes when one of five watched keys
 * changes.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Palette shared by the button, dialog, fields, actions and status line; RecoveryGold is also
 * applied at lowered alpha for unfocused and disabled borders.
 */
private val RecoveryGold = Color(0xFFFFCC52)
private val RecoveryPanel = Color(0xFF101114)
private val RecoveryInput = Color(0xFF222428)
private val RecoveryMuted = Color(0xFFBCBDC2)

@Composable
private fun recoveryText(english: String, arabic: String): String {
    // Reads a composition local, so it can only be called from composable code; any language value
    // other than exactly the Arabic label, including an unset or differently spelled one, yields
    // the English text.
    return if (LocalAppLanguage.current == "العربية") arabic else english
}

/** Button that opens the previous-device recovery dialog. */
@Composable
fun RecoverInstallationButton() {
    val context = LocalContext.current
    // Both flags live outside the dialog branch, so they persist across opening and closing it;
    // focused only drives this button's fill colour and border width.
    val showDialog = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }

    OutlinedButton(
        onClick = { showDialog.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .onFocusChanged { focused.value = it.hasFocus },
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = RecoveryGold,
            containerColor = if (focused.value) Color(0xFF302A1A) else Color(0xFF17181B),
        ),
        border = BorderStroke(if (focused.value) 2.dp else 1.dp, RecoveryGold),
    ) {
        Text(recoveryText("Recover previous device", "استرجاع الجهاز السابق"))
    }

    if (showDialog.value) {
        // These holders are remembered inside the if, so they are dropped when showDialog turns
        // false and a reopened dialog starts with empty fields and no error.
        val previousMac = remember { mutableStateOf("") }
        val deviceKey = remember { mutableStateOf("") }
        val restoreKey = remember { mutableStateOf("") }
        val isBusy = remember { mutableStateOf(false) }
        val errorMessage = remember { mutableStateOf("") }
        // This scope is tied to the dialog branch as well: when the branch leaves composition the
        // scope is cancelled, together with any recovery coroutine still running in it.
        val recoveryScope = rememberCoroutineScope()
        // Dismissal is ignored while isBusy is true, so Cancel, back and outside taps cannot close
        // the dialog during an attempt.
        RecoveryDeviceDialog(
            mac = previousMac.value,
            deviceKey = deviceKey.value,
            restoreKey = restoreKey.value,
            busy = isBusy.value,
            error = errorMessage.value,
            onMac = { previousMac.value = it },
            onDeviceKey = { deviceKey.value = it },
            onRestoreKey = { restoreKey.value = it },
            onDismiss = { if (!isBusy.value) showDialog.value = false },
            onRecover = {
                isBusy.value = true
                errorMessage.value = ""
                recoveryScope.launch {
                    // busy is set and the error cleared before the launch, so the next
                    // recomposition already disables the form. The MutableState objects, not their
                    // current strings, are passed, so the call reads the entries when it runs and
                    // any later change to busy, error or visibility goes through the same holders
                    // the dialog observes.
                    recoverInstallation(
                        context = context,
                        mac = previousMac,
                        deviceKey = deviceKey,
                        restoreKey = restoreKey,
                        isBusy = isBusy,
                        errorMessage = errorMessage,
                        showDialog = showDialog,
                    )
                }
            },
        )
    }
}

@Composable
fun RecoveryDeviceDialog(
    mac: String,
    deviceKey: String,
    restoreKey: String,
    busy: Boolean,
    error: String,
    onMac: (String) -> Unit,
    onDeviceKey: (String) -> Unit,
    onRestoreKey: (String) -> Unit,
    onDismiss: () -> Unit,
    onRecover: () -> Unit,
) {
    val context = LocalContext.current
    // Taken from the context's resources rather than LocalDensity, so an ancestor that overrides
    // LocalDensity does not carry its density into the dialog; only the font scale is inherited.
    val displayScale = context.resources.displayMetrics.density
    val fontScale = LocalDensity.current.fontScale
    // While busy, back presses and outside taps are switched off and onDismissRequest is filtered
    // too. The platform default width is disabled, so the card's width comes from fillMaxWidth
    // minus 16 dp on each side.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The dialog window is reached through the view's parent; if that parent is not a
        // DialogWindowProvider the window is null and the dim calls below do nothing.
        val dimmedWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect reruns after every successful recomposition of this content; setting the same
        // flag and dim amount again changes nothing further.
        SideEffect {
            dimmedWindow?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dimmedWindow?.setDimAmount(0.76f)
        }
        // The dialog content uses the display's physical density with the current font scale.
        CompositionLocalProvider(
            LocalDensity provides Density(displayScale, fontScale),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                RecoveryDeviceForm(
                    mac = mac,
                    deviceKey = deviceKey,
                    restoreKey = restoreKey,
                    busy = busy,
                    error = error,
                    onMac = onMac,
                    onDeviceKey = onDeviceKey,
                    onRestoreKey = onRestoreKey,
                    onDismiss = onDismiss,
                    onRecover = onRecover,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .testTag("recovery_dialog_card"),
                )
            }
        }
    }
}

@Composable
fun RecoveryDeviceForm(
    mac: String,
    deviceKey: String,
    restoreKey: String,
    busy: Boolean,
    error: String,
    onMac: (String) -> Unit,
    onDeviceKey: (String) -> Unit,
    onRestoreKey: (String) -> Unit,
    onDismiss: () -> Unit,
    onRecover: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One requester per focus stop: the three fields in order, then Cancel and Recover;
    // RecoveryEntry and the action modifiers link them into the D-pad chain.
    val macFocus = remember { FocusRequester() }
    val deviceKeyFocus = remember { FocusRequester() }
    val restoreKeyFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    val recoverFocus = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // Whitespace-only input counts as empty: with mac set to two spaces, isNotBlank is false,
    // Recover stays disabled and, through canFocus in RecoveryAction, cannot take focus either.
    val readyToSubmit = !busy &&
        mac.isNotBlank() &&
        deviceKey.isNotBlank() &&
        restoreKey.isNotBlank()

    Surface(
        modifier = modifier.testTag("recovery_panel"),
        shape = RoundedCornerShape(16.dp),
        color = RecoveryPanel,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
        border = BorderStroke(1.5.dp, RecoveryGold),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // weight(1f, fill = false) limits this scrolling part to the height left after the
            // spacer and button row, and lets it be shorter when its content is, so the buttons
            // stay on screen and the fields scroll instead.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .testTag("recovery_scroll"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(
                        Icons.Default.Restore,
                        contentDescription = null,
                        tint = RecoveryGold,
                        modifier = Modifier.size(34.dp),
                    )
                    Text(
                        recoveryText("Recover previous device", "استرجاع الجهاز السابق"),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    recoveryText(
                        "Restore your saved activation and device data.",
                        "استرجع التفعيل وبيانات جهازك المحفوظة.",
                    ),
                    color = RecoveryMuted,
                    fontSize = 15.sp,
                )
                HorizontalDivider(color = RecoveryGold.copy(alpha = 0.65f))

                RecoveryEntry(
                    label = recoveryText("Previous MAC Address", "عنوان MAC السابق"),
                    value = mac,
                    onValueChange = onMac,
                    enabled = !busy,
                    placeholder = "AA:BB:CC:DD:EE:FF",
                    testTag = "recovery_mac",
                    focusRequester = macFocus,
                    nextFocus = deviceKeyFocus,
                    onDone = { deviceKeyFocus.requestFocus() },
                )
                RecoveryEntry(
                    label = recoveryText("Previous Device Key", "مفتاح الجهاز السابق"),
                    value = deviceKey,
                    onValueChange = onDeviceKey,
                    enabled = !busy,
                    placeholder = recoveryText("Enter previous Device Key", "أدخل مفتاح الجهاز السابق"),
                    testTag = "recovery_device_key",
                    focusRequester = deviceKeyFocus,
                    nextFocus = restoreKeyFocus,
                    previousFocus = macFocus,
                    onDone = { restoreKeyFocus.requestFocus() },
                )
                // Done from the restore key jumps to Recover only when all three entries are
                // filled; otherwise focus goes to Cancel, since a disabled Recover cannot be
                // focused.
                RecoveryEntry(
                    label = recoveryText("Previous Restore Key", "مفتاح الاسترجاع السابق"),
                    value = restoreKey,
                    onValueChange = onRestoreKey,
                    enabled = !busy,
                    placeholder = recoveryText("Enter previous Restore Key", "أدخل مفتاح الاسترجاع السابق"),
                    isPassword = true,
                    testTag = "recovery_restore_key",
                    focusRequester = restoreKeyFocus,
                    nextFocus = cancelFocus,
                    previousFocus = deviceKeyFocus,
                    onDone = { if (readyToSubmit) recoverFocus.requestFocus() else cancelFocus.requestFocus() },
                )

                Text(
                    recoveryText(
                        "Your original expiry date stays unchanged.",
                        "يبقى تاريخ الانتهاء الأصلي بدون تمديد.",
                    ),
                    color = RecoveryMuted,
                    fontSize = 13.sp,
                )
                // Shown only for a non-blank message; the inner text caps at 120 dp and scrolls on
                // its own, so a long error does not push the rest of the form out of reach.
                if (error.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().testTag("recovery_error"),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF382321),
                    ) {
                        Text(
                            error,
                            color = Color(0xFFFFD7DA),
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 120.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp),
                        )
                    }
                }
                if (busy) {
                    Text(
                        recoveryText("Restoring saved device…", "جاري استرجاع الجهاز المحفوظ…"),
                        color = RecoveryGold,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.fillMaxWidth().testTag("recovery_busy"),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both actions take weight 1f and so split the row evenly; up from either button
                // returns to the restore key field, the field whose next target is Cancel.
                RecoveryAction(
                    label = tr("Cancel"),
                    enabled = !busy,
                    primary = false,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(cancelFocus)
                        .focusProperties {
                            up = restoreKeyFocus
                        }
                        .testTag("recovery_cancel"),
                    onClick = onDismiss,
                )
                RecoveryAction(
                    label = recoveryText("Recover", "استرجاع"),
                    enabled = readyToSubmit,
                    primary = true,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(recoverFocus)
                        .focusProperties {
                            up = restoreKeyFocus
                        }
                        .testTag("recovery_submit"),
                    onClick = onRecover,
                )
            }
        }
    }

    // Keyed on Unit, so it runs only on the form's first composition; the MAC field gets initial
    // focus unless the form first appears busy.
    LaunchedEffect(Unit) {
        if (!busy) macFocus.requestFocus()
    }

    // Scroll the error or busy message into view once the next frame is laid out.
    LaunchedEffect(error, busy) {
        // The effect restarts on each change of error or busy, cancelling any scroll still
        // animating; maxValue is read only after the frame, when it already counts the new
        // message's height.
        if (error.isNotBlank() || busy) {
            withFrameNanos {}
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }
}

/**
 * A labelled single-line field in the hand-built focus chain: down moves to nextFocus, up to
 * previousFocus, and both the Next and Done keyboard actions call onDone.
 */
@Composable
private fun RecoveryEntry(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
    testTag: String,
    focusRequester: FocusRequester,
    nextFocus: FocusRequester,
    isPassword: Boolean = false,
    previousFocus: FocusRequester? = null,
    onDone: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            placeholder = { Text(placeholder, fontSize = 14.sp) },
            visualTransformation = if (isPassword) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                imeAction = if (isPassword) ImeAction.Done else ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { onDone() },
                onDone = { onDone() },
            ),
            shape = RoundedCornerShape(10.dp),
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, color = Color.White),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                disabledTextColor = RecoveryMuted,
                focusedContainerColor = RecoveryInput,
                unfocusedContainerColor = RecoveryInput,
                disabledContainerColor = RecoveryInput,
                focusedBorderColor = RecoveryGold,
                unfocusedBorderColor = RecoveryGold.copy(alpha = 0.55f),
                disabledBorderColor = RecoveryGold.copy(alpha = 0.30f),
                cursorColor = RecoveryGold,
                focusedPlaceholderColor = RecoveryMuted,
                unfocusedPlaceholderColor = RecoveryMuted,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .focusProperties {
                    // down and next also point at nextFocus, so traversal that bypasses the
                    // preview handler, such as moving with Tab, follows the same order.
                    down = nextFocus
                    next = nextFocus
                }
                .onPreviewKeyEvent { event ->
                    when {
                        event.key == Key.DirectionDown -> {
                            if (event.type == KeyEventType.KeyDown) nextFocus.requestFocus()
                            true
                        }
                        event.key == Key.DirectionUp -> {
                            if (event.type == KeyEventType.KeyDown) previousFocus?.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                .testTag(testTag),
        )
    }
}

/**
 * Dialog button whose look follows focus: canFocus mirrors enabled, so D-pad navigation skips a
 * disabled action, and a focused one gets a 2.5 dp border instead of 1 dp.
 */
@Composable
private fun RecoveryAction(
    label: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // Only a focused primary action gets a white outline; every other case uses gold, dimmed to
    // 40% alpha when disabled.
    val outline = when {
        primary && focused.value -> Color.White
        else -> RecoveryGold.copy(alpha = if (enabled) 1f else 0.40f)
    }
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        modifier = modifier
            .heightIn(min = 48.dp)
            .focusProperties { canFocus = enabled }
            .onFocusChanged { focused.value = it.hasFocus },
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // The primary action is always gold-filled with dark text; only the secondary one
                // changes its fill on focus.
                primary -> RecoveryGold
                focused.value -> Color(0xFF302A1A)
                else -> RecoveryPanel
            },
            contentColor = if (primary) Color(0xFF111111) else Color.White,
            disabledContainerColor = Color(0xFF292A2D),
            disabledContentColor = RecoveryMuted,
        ),
        border = BorderStroke(if (focused.value) 2.5.dp else 1.dp, outline),
    ) {
        Text(label, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/** Short device recovery status line. */
@Composable
fun DeviceRecoveryStatus() {
    val context = LocalContext.current
    val prefs = remember {
        context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)
    }
    val recoveryVersion = remember { mutableIntStateOf(0) }
    // The listener bumps recoveryVersion only for the five keys read below, and each
    // remember(version) block rereads its value on the next recomposition. Keyed on the remembered
    // prefs, so it registers once and unregisters when the composable leaves; the onDispose
    // closure keeps the listener referenced while registered.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (
                key == "status_json" ||
                key == "recovery_state_saved_at" ||
                key == "recovery_state_dirty" ||
                key == "recovery_sources_ready" ||
                key == "recovery_setup_error"
            ) recoveryVersion.intValue++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val version = recoveryVersion.intValue
    // A missing entry defaults to "{}" and gives false through optBoolean; text that is not a JSON
    // object throws, and runCatching turns that into false as well.
    val bound = remember(version) {
        runCatching {
            JSONObject(prefs.getString("status_json", "{}").orEmpty()).optBoolean("recovery_bound")
        }.getOrDefault(false)
    }
    // A timestamp of 0 or below, including the default for a missing key, counts as never saved.
    val stateSaved = remember(version) { prefs.getLong("recovery_state_saved_at", 0L) > 0L }
    val stateDirty = remember(version) { prefs.getBoolean("recovery_state_dirty", false) }
    val sourcesReady = remember(version) { prefs.getBoolean("recovery_sources_ready", false) }
    val setupError = remember(version) { prefs.getString("recovery_setup_error", "").orEmpty() }
    // Branches are checked top to bottom and the first match wins: a setup error beats everything,
    // then a null binding, then the fully ready case.
    val message = when {
        setupError.isNotBlank() -> recoveryText(
            "Activation verified. Device recovery setup is unavailable; keep this installation.",
            "تم التحقق من التفعيل. إعداد الاسترجاع غير متاح حالياً؛ احتفظ بهذا التثبيت.",
        )
        // binding is called on each recomposition rather than inside remember(version), so its
        // result is not tied to the watched keys.
        StableDeviceIdentity.binding(context) == null -> recoveryText(
            "Manual recovery available for this device",
            "الاسترجاع اليدوي متاح لهذا الجهاز",
        )
        // The backup counts as ready only when a saved, non-dirty snapshot exists.
        bound && stateSaved && sourcesReady && !stateDirty -> recoveryText(
            "Device recovery and saved-data backup are ready",
            "حماية هوية الجهاز ونسخة البيانات جاهزة",
        )
        // Reached when bound is true but some backup condition fails; a saved timestamp of 5 with
        // sources ready but dirty true gives this pending message.
        bound -> recoveryText(
            "Device recovery ready. Saved-data backup is pending.",
            "حماية الهوية جاهزة. نسخة البيانات بعد ما اكتملت.",
        )
        else -> recoveryText(
            "Open online to finish device recovery setup",
            "اتصل بالإنترنت لإكمال حماية هوية الجهاز",
        )
    }
    Text(
        text = message,
        color = RecoveryGold,
        style = MaterialTheme.typography.bodySmall,
    )
}
