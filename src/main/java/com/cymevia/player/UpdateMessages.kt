/*
 * Turns update failures into short uppercase codes, then turns a code into a localized message for
 * display. updateFailureCode classifies an exception by its type, or passes its message through
 * when the message already has the form of a code. updateFailureText picks the text for that code
 * through updateText, which chooses among six positional translations by language code and falls
 * back to English. The code is always appended in brackets, so the message stays traceable
 * whatever language is shown.
 */
package com.cymevia.player

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Checks the exception's type before its message, so a typed TLS, DNS, timeout, connection or
 * permission failure gets its fixed code even if its message looks like a code. Only the final
 * branch reads the message.
 */
fun updateFailureCode(error: Exception): String =
    when {
        error is SSLException -> "TLS"
        error is UnknownHostException -> "DNS"
        error is SocketTimeoutException -> "TIMEOUT"
        error is ConnectException -> "NETWORK"
        // After this last type check, the fallback keeps the message only if all of it is 2 to 24
        // uppercase letters, digits or underscores, such as SIGNATURE or CERTIFICATE_READ as
        // thrown by verifyUpdateSignerSets. A null message, "Disk full" or a 25-character code all
        // become NETWORK_OR_STORAGE, which updateFailureText shows as the download-failed text.
        error is SecurityException -> "PERMISSION"
        else -> (error.message ?: "").takeIf { it.matches(Regex("[A-Z_0-9]{2,24}")) } ?: "NETWORK_OR_STORAGE"
    }

/**
 * Returns the argument for an exact, case-sensitive language code. Anything else, including "en"
 * or a display name such as "Deutsch", yields en. Callers must keep the parameter order en, ar,
 * es, fr, de, tr, since the strings are matched by position only.
 */
private fun updateText(language: String, en: String, ar: String, es: String, fr: String, de: String, tr: String): String =
    when (language) { "ar" -> ar; "es" -> es; "fr" -> fr; "de" -> de; "tr" -> tr; else -> en }

/**
 * Turns a LocalAppLanguage display name into the code updateText and the tutorials list take. Any
 * other language gets "en".
 */
fun appLanguageCode(language: String): String =
    when (language) { "العربية" -> "ar"; "Español" -> "es"; "Français" -> "fr"; "Deutsch" -> "de"; "Türkçe" -> "tr"; else -> "en" }

fun updatePermissionText(language: String): String =
    updateText(
        language,
        "Allow this app to install updates in system settings, then return and select Install update. On Fire TV: My Fire TV → Developer options → Install unknown apps.",
        "اسمح لهذا التطبيق بتثبيت التحديثات من إعدادات الجهاز، ثم ارجع واضغط تثبيت التحديث. على Fire TV: \u200fMy Fire TV ← Developer options ← Install unknown apps.",
        "Permite instalar actualizaciones en los ajustes del sistema y vuelve a Instalar. En Fire TV: My Fire TV → Developer options → Install unknown apps.",
        "Autorisez cette application à installer des mises à jour, puis revenez et choisissez Installer. Fire TV : My Fire TV → Developer options → Install unknown apps.",
        "Installation für diese App in den Systemeinstellungen erlauben, dann zurück zu Installieren. Fire TV: My Fire TV → Developer options → Install unknown apps.",
        "Sistem ayarlarında bu uygulamanın güncelleme yüklemesine izin verin, sonra geri dönüp Yükle'yi seçin. Fire TV: My Fire TV → Developer options → Install unknown apps."
    )

/**
 * Matches the code exactly. SIZE, HASH, INCOMPLETE and NOT_APK show the same message, and so do
 * PACKAGE and VERSION. Any code without a branch gets the generic download-failed text, including
 * TLS, DNS, TIMEOUT, NETWORK and NETWORK_OR_STORAGE from updateFailureCode. Adding a code means
 * adding a branch with all six translations in updateText order.
 */
fun updateFailureText(language: String, code: String): String {
    val readable =
        when (code) {
            "PERMISSION" -> updatePermissionText(language)
            "STORAGE" ->
                updateText(
                    language,
                    "Not enough writable storage. Free space and retry.",
                    "مساحة التخزين غير كافية أو غير متاحة. وفّر مساحة وأعد المحاولة.",
                    "Almacenamiento insuficiente. Libera espacio y reintenta.",
                    "Stockage insuffisant. Libérez de l’espace et réessayez.",
                    "Zu wenig Speicher. Speicher freigeben und erneut versuchen.",
                    "Depolama alanı yetersiz. Yer açıp yeniden deneyin."
                )
            "SIZE", "HASH", "INCOMPLETE" ->
                updateText(
                    language,
                    "Update file is incomplete or does not match. Retry or contact support.",
                    "ملف التحديث ناقص أو غير مطابق. أعد المحاولة أو تواصل مع الدعم.",
                    "Archivo incompleto o incorrecto. Reintenta o contacta con soporte.",
                    "Fichier incomplet ou incorrect. Réessayez ou contactez l’assistance.",
                    "Datei unvollständig oder unpassend. Erneut versuchen oder Support kontaktieren.",
                    "Dosya eksik veya eşleşmiyor. Yeniden deneyin veya desteğe başvurun."
                )
            "NOT_APK" ->
                updateText(
                    language,
                    "Update file is incomplete or does not match. Retry or contact support.",
                    "ملف التحديث ناقص أو غير مطابق. أعد المحاولة أو تواصل مع الدعم.",
                    "Archivo incompleto o incorrecto. Reintenta o contacta con soporte.",
                    "Fichier incomplet ou incorrect. Réessayez ou contactez l’assistance.",
                    "Datei unvollständig oder unpassend. Erneut versuchen oder Support kontaktieren.",
                    "Dosya eksik veya eşleşmiyor. Yeniden deneyin veya desteğe başvurun."
                )
            "PACKAGE" ->
                updateText(
                    language,
                    "This file is not a newer update for this app. Contact support.",
                    "هذا الملف ليس تحديثاً أحدث مطابقاً للتطبيق. تواصل مع الدعم.",
                    "Este archivo no es una actualización válida. Contacta con soporte.",
                    "Ce fichier n’est pas une mise à jour compatible. Contactez l’assistance.",
                    "Keine passende neuere Version. Support kontaktieren.",
                    "Bu dosya uygun yeni bir sürüm değil. Desteğe başvurun."
                )
            "VERSION" ->
                updateText(
                    language,
                    "This file is not a newer update for this app. Contact support.",
                    "هذا الملف ليس تحديثاً أحدث مطابقاً للتطبيق. تواصل مع الدعم.",
                    "Este archivo no es una actualización válida. Contacta con soporte.",
                    "Ce fichier n’est pas une mise à jour compatible. Contactez l’assistance.",
                    "Keine passende neuere Version. Support kontaktieren.",
                    "Bu dosya uygun yeni bir sürüm değil. Desteğe başvurun."
                )
            "SIGNATURE" ->
                updateText(
                    language,
                    "Signing key differs. Contact support; keep the installed app.",
                    "توقيع النسخة مختلف. تواصل مع الدعم ولا تحذف التطبيق.",
                    "La firma es distinta. Contacta con soporte; conserva la aplicación.",
                    "Signature différente. Contactez l’assistance sans désinstaller.",
                    "Andere Signatur. Support kontaktieren; App behalten.",
                    "İmza farklı. Uygulamayı silmeden destekle iletişime geçin."
                )
            "INSTALLER" ->
                updateText(
                    language,
                    "System installer could not open. Contact support.",
                    "تعذّر فتح مثبّت النظام. تواصل مع الدعم.",
                    "No se pudo abrir el instalador. Contacta con soporte.",
                    "Impossible d’ouvrir l’installateur. Contactez l’assistance.",
                    "Installationsprogramm nicht verfügbar. Support kontaktieren.",
                    "Sistem yükleyicisi açılamadı. Desteğe başvurun."
                )
            "CERTIFICATE_READ" ->
                updateText(
                    language,
                    "The device could not read signing certificates. Installation was stopped. Keep the installed app and send this code to support.",
                    "تعذّر على الجهاز قراءة شهادة التوقيع. أُوقف التثبيت. احتفظ بالتطبيق الحالي وأرسل هذا الرمز للدعم.",
                    "El dispositivo no pudo leer los certificados. Instalación detenida. Conserva la app y envía este código a soporte.",
                    "Impossible de lire les certificats. Installation arrêtée. Conservez l’application et transmettez ce code à l’assistance.",
                    "Signaturzertifikate nicht lesbar. Installation gestoppt. App behalten und Code an Support senden.",
                    "İmza sertifikaları okunamadı. Yükleme durduruldu. Uygulamayı koruyup bu kodu desteğe gönderin."
                )
            else ->
                updateText(
                    language,
                    "Download failed. Check the connection and retry; share this code with support if it persists.",
                    "تعذّر التنزيل. افحص الاتصال وأعد المحاولة؛ أرسل رمز الخطأ للدعم إذا استمرت المشكلة.",
                    "Error de descarga. Revisa la conexión y reintenta; envía este código a soporte si persiste.",
                    "Échec du téléchargement. Vérifiez la connexion ; transmettez ce code à l’assistance si nécessaire.",
                    "Download fehlgeschlagen. Verbindung prüfen; bei erneutem Fehler Code an Support senden.",
                    "İndirme başarısız. Bağlantıyı kontrol edin; sorun sürerse bu kodu desteğe gönderin."
                )
        }
    // Appends the raw code after the localized sentence. For example, language "xx" falls back to
    // English, so code HASH gives "Update file is incomplete or does not match. Retry or contact
    // support. [HASH]".
    return "$readable [$code]"
}
