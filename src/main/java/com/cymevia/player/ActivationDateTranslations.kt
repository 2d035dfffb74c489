/*
 * Holds translations of the activation date labels, keyed first by a language's own display name
 * and then by the English phrase.
 */
package com.cymevia.player

/**
 * Each row carries the same three English keys, and the English row maps each phrase to itself. A
 * language or phrase not listed gives null from the map, so any fallback is left to the caller.
 * Keys match exactly, so a display name must be spelled as written here, including the separate
 * Brasil and Português rows. Adding a language means adding a row with all three keys; a row
 * missing one gives null for that phrase.
 */
val activationDateTranslations = mapOf(
    "English" to mapOf("App activation date" to "App activation date", "App activation expiry" to "App activation expiry", "Not available" to "Not available"),
    "العربية" to mapOf("App activation date" to "تاريخ تفعيل التطبيق", "App activation expiry" to "تاريخ انتهاء تفعيل التطبيق", "Not available" to "غير متوفر"),
    "Español" to mapOf("App activation date" to "Fecha de activación de la app", "App activation expiry" to "Vencimiento de activación", "Not available" to "No disponible"),
    "Français" to mapOf("App activation date" to "Date d’activation de l’application", "App activation expiry" to "Expiration de l’activation", "Not available" to "Non disponible"),
    "Deutsch" to mapOf("App activation date" to "Aktivierungsdatum der App", "App activation expiry" to "Ablauf der App-Aktivierung", "Not available" to "Nicht verfügbar"),
    "Italiano" to mapOf("App activation date" to "Data di attivazione app", "App activation expiry" to "Scadenza attivazione app", "Not available" to "Non disponibile"),
    "Português" to mapOf("App activation date" to "Data de ativação da aplicação", "App activation expiry" to "Validade da ativação", "Not available" to "Não disponível"),
    "Brasil" to mapOf("App activation date" to "Data de ativação do aplicativo", "App activation expiry" to "Validade da ativação", "Not available" to "Não disponível"),
    "Türkçe" to mapOf("App activation date" to "Uygulama etkinleştirme tarihi", "App activation expiry" to "Etkinleştirme bitiş tarihi", "Not available" to "Mevcut değil"),
    "Русский" to mapOf("App activation date" to "Дата активации приложения", "App activation expiry" to "Окончание активации", "Not available" to "Недоступно"),
    "中文" to mapOf("App activation date" to "应用激活日期", "App activation expiry" to "应用激活到期日期", "Not available" to "暂无信息"),
    "हिन्दी" to mapOf("App activation date" to "ऐप सक्रियण की तारीख", "App activation expiry" to "ऐप सक्रियण समाप्ति तिथि", "Not available" to "उपलब्ध नहीं"),
    "Nederlands" to mapOf("App activation date" to "Activeringsdatum van de app", "App activation expiry" to "Vervaldatum van de activering", "Not available" to "Niet beschikbaar"),
    "ไทย" to mapOf("App activation date" to "วันที่เปิดใช้งานแอป", "App activation expiry" to "วันหมดอายุการเปิดใช้งาน", "Not available" to "ไม่มีข้อมูล"),
    "Ελληνικά" to mapOf("App activation date" to "Ημερομηνία ενεργοποίησης", "App activation expiry" to "Λήξη ενεργοποίησης εφαρμογής", "Not available" to "Μη διαθέσιμο"),
    "Slovák" to mapOf("App activation date" to "Dátum aktivácie aplikácie", "App activation expiry" to "Koniec aktivácie aplikácie", "Not available" to "Nedostupné"),
    "Dansk" to mapOf("App activation date" to "Appens aktiveringsdato", "App activation expiry" to "Aktiveringens udløbsdato", "Not available" to "Ikke tilgængelig"),
    "Српски" to mapOf("App activation date" to "Датум активације апликације", "App activation expiry" to "Истек активације апликације", "Not available" to "Није доступно"),
    "Polski" to mapOf("App activation date" to "Data aktywacji aplikacji", "App activation expiry" to "Wygaśnięcie aktywacji", "Not available" to "Niedostępne"),
    "Shqiptare" to mapOf("App activation date" to "Data e aktivizimit të aplikacionit", "App activation expiry" to "Skadimi i aktivizimit", "Not available" to "Nuk disponohet"),
    "Slovenščina" to mapOf("App activation date" to "Datum aktivacije aplikacije", "App activation expiry" to "Potek aktivacije aplikacije", "Not available" to "Ni na voljo"),
    "Български" to mapOf("App activation date" to "Дата на активиране", "App activation expiry" to "Изтичане на активацията", "Not available" to "Няма информация"),
    "Український" to mapOf("App activation date" to "Дата активації застосунку", "App activation expiry" to "Закінчення активації", "Not available" to "Недоступно"),
)
