package com.cymevia.player

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The activation page: this device's identity and activation status beside a QR code that opens
 * the device's page on the customer site. contentAllowed tells that the access check has already
 * passed, so Continue starts watching.
 */
@Composable
fun ActivationWelcomeScreen(
    onContinue: () -> Unit,
    onTransfer: () -> Unit,
    contentAllowed: Boolean = false,
) {
    val context = LocalContext.current
    val installation = remember(context) { StableDeviceIdentity.installation(context) }
    val identity = rememberDeviceIdentity(installation)
    val activation = rememberPanelActivation()
    val now = System.currentTimeMillis()
    val status = activation.effectiveStatus(now)
    val qr = remember(identity.mac) { activationQr(customerDeviceUrl(identity.mac)) }
    val continueFocus = remember { FocusRequester() }
    // Days are shown only while the activation counts, e.g. "App activated • 12 days remaining".
    val statusText = when {
        activation.status == "unknown" -> tr("Checking activation")
        status == "active" || status == "trial" -> tr("App activated") +
            (activation.daysLeft(now)?.let { " • $it ${tr("days remaining")}" } ?: "")
        status == "expired" -> tr("Activation expired")
        else -> tr("Device inactive")
    }

    PhysicalPlayerDensity {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
            val compact = maxHeight < 420.dp
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1.25f)
                        .fillMaxHeight()
                        .background(Panel, RoundedCornerShape(16.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(if (compact) 12.dp else 20.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.world4k_official_logo),
                            contentDescription = "WORLD 4K PLAYER official logo",
                            modifier = Modifier.size(if (compact) 40.dp else 64.dp),
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            tr("Activate this device"),
                            modifier = Modifier.weight(1f),
                            color = WelcomeGold,
                            fontSize = if (compact) 18.sp else 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        TutorialHelpButton()
                    }
                    Text(
                        tr("Scan the QR code to activate your app or upload your playlist from the website."),
                        color = Color.White,
                        fontSize = if (compact) 12.sp else 15.sp,
                    )
                    DetailRow(tr("MAC Address"), identity.mac, "welcome_mac")
                    DetailRow(tr("Device Key"), identity.deviceKey, "welcome_device_key")
                    DetailRow(tr("Restore Key"), identity.restoreKey, "welcome_restore_key")
                    Text(
                        statusText,
                        modifier = Modifier.testTag("welcome_status"),
                        color = Gold,
                        fontSize = if (compact) 14.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (activation.error.isNotBlank()) {
                        Text(activation.error, color = Muted, fontSize = 12.sp, maxLines = 3)
                    }
                    DetailRow(
                        tr("App activation date"),
                        formatAppActivationDate(activation.activatedAt) ?: tr("Not available"),
                        "welcome_activated_at",
                    )
                    DetailRow(
                        tr("App activation expiry"),
                        formatAppActivationDate(activation.expires) ?: tr("Not available"),
                        "welcome_expires",
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                            onClick = onContinue,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .focusRequester(continueFocus)
                                .testTag("welcome_continue"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = WelcomeGold, contentColor = Color.Black),
                        ) { Text(tr(if (contentAllowed) "Start watching" else "Continue"), fontWeight = FontWeight.Bold) }
                        OutlinedButton(
                            onClick = onTransfer,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .testTag("welcome_transfer"),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, WelcomeGold),
                        ) { Text(tr("Transfer activation"), color = WelcomeGold) }
                    }
                    // The D-pad starts on Continue.
                    LaunchedEffect(Unit) { continueFocus.requestFocus() }
                    RecoverInstallationButton()
                    ResellerTransferControl()
                    DeviceRecoveryStatus()
                    Text(
                        tr("You can also activate through our website or your reseller panel."),
                        color = Muted,
                        fontSize = 12.sp,
                    )
                }
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(0.75f)
                        .fillMaxHeight()
                        .background(Panel, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                    content = ActivationWelcomeBoxContent(compact, qr),
                )
            }
        }
    }
}

/** A label and its value on one row, the value tagged for tests. */
@Composable
internal fun DetailRow(label: String, value: String, tag: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label:", color = Muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(tag))
    }
}

/** QR code of text, black on white, 512 px square; null when it cannot be encoded. */
private fun activationQr(text: String): ImageBitmap? = runCatching {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()
