/*
 * Shows a button that opens a dialog where the user can request a one-time reseller transfer code
 * from the backend and see it. The button resets the dialog state, and the confirm button runs
 * createResellerCode in a coroutine. The result goes into either code or error, and the dialog
 * recomposes from those values. While the request runs, the creating flag locks both buttons and
 * outside dismissal. A LaunchedEffect keyed on code times out each code that is shown.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ResellerTransferControl() {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    // Picks the index into every string list below, so each list must keep this order. For
    // example, "Deutsch" gives 4, which selects "Händler wechseln". Any language not listed falls
    // back to 0, the English entries.
    val i = when (language) {
        "العربية" -> 1
        "Español" -> 2
        "Français" -> 3
        "Deutsch" -> 4
        "Türkçe" -> 5
        else -> 0
    }
    val title = listOf("Change reseller", "تغيير الموزع", "Cambiar distribuidor", "Changer de revendeur", "Händler wechseln", "Bayiyi değiştir")[i]
    val warning = listOf(
        "Create a one-time code and give it only to your new reseller. It lets them manage this device and removes the previous reseller’s access. Valid for five minutes.",
        "أنشئ رمزاً لمرة واحدة وشاركه فقط مع الموزع الجديد. يسمح له بإدارة جهازك ويلغي وصول الموزع السابق. صالح لخمس دقائق.",
        "Crea un código de un solo uso y compártelo solo con tu nuevo distribuidor. Le permite gestionar este dispositivo y revoca el acceso anterior. Válido cinco minutos.",
        "Créez un code à usage unique pour votre nouveau revendeur. Il pourra gérer cet appareil et l’ancien accès sera retiré. Valable cinq minutes.",
        "Erstellen Sie einen Einmalcode nur für Ihren neuen Händler. Er erhält die Geräteverwaltung; der bisherige Händler verliert den Zugriff. Fünf Minuten gültig.",
        "Tek kullanımlık kodu yalnızca yeni bayinize verin. Cihazı yönetmesini sağlar ve önceki bayinin erişimini kaldırır. Beş dakika geçerlidir."
    )[i]
    val createLabel = listOf("Create code", "إنشاء الرمز", "Crear código", "Créer le code", "Code erstellen", "Kod oluştur")[i]
    val closeLabel = listOf("Close", "إغلاق", "Cerrar", "Fermer", "Schließen", "Kapat")[i]
    val failed = listOf(
        "Could not create a code. Check the connection and retry.",
        "تعذّر إنشاء الرمز. تأكد من الاتصال وأعد المحاولة.",
        "No se pudo crear el código. Revisa la conexión.",
        "Impossible de créer le code. Vérifiez la connexion.",
        "Code konnte nicht erstellt werden. Verbindung prüfen.",
        "Kod oluşturulamadı. Bağlantıyı kontrol edin."
    )[i]
    val expired = listOf("Code expired", "انتهت صلاحية الرمز", "Código caducado", "Code expiré", "Code abgelaufen", "Kodun süresi doldu")[i]
    var show by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Stays true from the confirm click until the request returns. It disables both buttons and
    // makes onDismissRequest do nothing, so the dialog cannot close while a result is pending.
    var creating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A shown code is dropped again after five minutes.
    LaunchedEffect(code) {
        // The effect restarts whenever code changes, which cancels any pending delay. Closing the
        // dialog clears code and so cancels the timer before the expiry message is set. Setting
        // code to "" at the end restarts the effect with an empty value, and that run does
        // nothing.
        if (code.isNotEmpty()) {
            // This is 5 × 60,000 = 300,000 ms, matching the five minutes stated in the warning
            // text.
            delay(5 * 60_000L)
            code = ""
            error = expired
        }
    }
    // Clears the previous code and any error message, so reopening the dialog never shows a stale
    // code or an old expiry message.
    OutlinedButton(onClick = { show = true; code = ""; error = "" }) { Text(title) }
    if (show) {
        AlertDialog(
            onDismissRequest = { if (!creating) { show = false; code = "" } },
            confirmButton = {
                TextButton(
                    enabled = !creating,
                    onClick = {
                        creating = true
                        error = ""
                        scope.launch {
                            // The coroutine runs in the composition's scope, so leaving the
                            // composition cancels the request. Success replaces code and starts
                            // its timer. Failure shows the generic message whatever the cause was.
                            createResellerCode(context)
                                .onSuccess { code = it }
                                .onFailure { error = failed }
                            // Runs after either outcome, which re-enables the buttons.
                            creating = false
                        }
                    }
                ) { Text(createLabel) }
            },
            dismissButton = {
                TextButton(enabled = !creating, onClick = { show = false; code = "" }) { Text(closeLabel) }
            },
            title = { Text(title) },
            text = {
                Column {
                    Text(warning)
                    if (code.isNotEmpty()) Text(code)
                    if (error.isNotEmpty()) Text(error)
                }
            }
        )
    }
}

/**
 * Asks the backend for a one-time reseller transfer code. Fails when the call is refused or the
 * reply carries no code.
 */
internal suspend fun createResellerCode(context: Context): Result<String> = withContext(Dispatchers.IO) {
    // Any exception from the call or the parsing comes back as a failed Result instead of being
    // thrown.
    runCatching {
        val result = World4KDeviceApi.call(context, "reseller-transfer-code")
        // A refused call throws IllegalStateException with the backend's message.
        check(result.success) { result.message }
        // A missing "code" key throws JSONException, and a blank value fails require. Both cases
        // end up as failures.
        JSONObject(result.json).getString("code").also { require(it.isNotBlank()) }
    }
}
