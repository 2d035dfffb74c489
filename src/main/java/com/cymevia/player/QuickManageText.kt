/*
 * Translates the fixed English labels of the channel quick-manage menu into the app's current
 * language, or returns them unchanged. The composable reads the language from LocalAppLanguage,
 * finds its position in the language list, and uses that position as a column index into the
 * per-label lists below. No other state is involved.
 */
package com.cymevia.player

import androidx.compose.runtime.Composable

// Локальные переводы для меню быстрого управления каналом.
// Колонки идут в порядке quickManageLanguages; для остальных языков
// возвращается исходный (английский) текст.
private val quickManageLanguages = listOf(
    "العربية", "Español", "Français", "Deutsch", "Italiano",
    "Português", "Türkçe", "Русский", "中文", "हिन्दी", "Nederlands"
)

/**
 * Keys are the exact English strings callers pass in, so a caller's label must match a key
 * character for character, including the trailing check mark. Lookup is positional, so each list
 * needs one entry per language, in list order.
 */
private val quickManageTranslations = mapOf(
    "Hide" to listOf(
        "إخفاء", "Ocultar", "Masquer", "Ausblenden", "Nascondi",
        "Ocultar", "Gizle", "Скрыть", "隐藏", "छिपाएँ", "Verbergen"
    ),
    "Lock" to listOf(
        "قفل", "Bloquear", "Verrouiller", "Sperren", "Blocca",
        "Bloquear", "Kilitle", "Блокировать", "锁定", "लॉक", "Vergrendelen"
    ),
    "Up" to listOf(
        "أعلى", "Arriba", "Monter", "Hoch", "Su", "Acima",
        "Yukarı", "Вверх", "上移", "ऊपर", "Omhoog"
    ),
    "Down" to listOf(
        "أسفل", "Abajo", "Descendre", "Runter", "Giù", "Abaixo",
        "Aşağı", "Вниз", "下移", "नीचे", "Omlaag"
    ),
    "Choose an action with OK" to listOf(
        "اختر الإجراء بزر OK", "Elige con OK", "Choisissez avec OK",
        "Mit OK wählen", "Scegli con OK", "Escolha com OK",
        "OK ile seçin", "Выберите кнопкой OK", "按 OK 选择操作",
        "OK से चुनें", "Kies met OK"
    ),
    "Moved up \u2713" to listOf(
        "تم التحريك للأعلى \u2713", "Movido arriba \u2713", "Déplacé vers le haut \u2713",
        "Nach oben verschoben \u2713", "Spostato in alto \u2713", "Movido acima \u2713",
        "Yukarı taşındı \u2713", "Перемещено вверх \u2713", "已上移 \u2713",
        "ऊपर ले जाया गया \u2713", "Omhoog verplaatst \u2713"
    ),
    "Moved down \u2713" to listOf(
        "تم التحريك للأسفل \u2713", "Movido abajo \u2713", "Déplacé vers le bas \u2713",
        "Nach unten verschoben \u2713", "Spostato in basso \u2713", "Movido abaixo \u2713",
        "Aşağı taşındı \u2713", "Перемещено вниз \u2713", "已下移 \u2713",
        "नीचे ले जाया गया \u2713", "Omlaag verplaatst \u2713"
    ),
    "Already first" to listOf(
        "القناة بالأول", "Ya está al principio", "Déjà en premier",
        "Bereits an erster Stelle", "Già al primo posto", "Já está no início",
        "Zaten ilk sırada", "Уже на первом месте", "已在首位",
        "पहले से प्रथम", "Staat al bovenaan"
    ),
    "Already last" to listOf(
        "القناة بالأخير", "Ya está al final", "Déjà en dernier",
        "Bereits an letzter Stelle", "Già all’ultimo posto", "Já está no fim",
        "Zaten son sırada", "Уже на последнем месте", "已在末位",
        "पहले से अंतिम", "Staat al onderaan"
    )
)

/**
 * Must be called from composition because it reads LocalAppLanguage.current.
 */
@Composable
fun quickManageText(text: String): String {
    // Languages are matched by exact string equality against the native names in
    // quickManageLanguages.
    val lang = LocalAppLanguage.current
    // Example: "Deutsch" gives index 3, so "Hide" becomes "Ausblenden" and "Up" becomes "Hoch".
    val index = quickManageLanguages.indexOf(lang)
    // indexOf returns -1 for any language value not in the list, and the input text is then shown
    // as is.
    if (index < 0) return text
    // Falls back to the input when the label has no entry, or when its list is too short for this
    // index.
    return quickManageTranslations[text]?.getOrNull(index) ?: text
}
