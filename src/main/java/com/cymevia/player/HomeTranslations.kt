/*
 * Turns English lookup keys into display text for a chosen language. The language is given by its
 * native display name. homeTranslations stores one list per key, and entries line up by position
 * with homeLanguages, so the index of a language in that list picks its column. homeText tries
 * that table first, then a small three-language fallback table, and finally returns the key
 * unchanged. ht is the Compose entry point: it reads the current language from LocalAppLanguage
 * and passes it to homeText.
 */
package com.cymevia.player

import androidx.compose.runtime.Composable

/**
 * The order here is the column order for every list in homeTranslations, with English at index 0
 * as the default column. Inserting or reordering a name here without doing the same in every
 * translation list shifts all lookups to the wrong language. Entries are matched by exact string
 * equality, so a caller must pass one of these display names exactly.
 */
private val homeLanguages = listOf("English", "العربية", "Español", "Français", "Deutsch", "Italiano", "Português", "Türkçe", "Русский", "中文", "हिन्दी", "Nederlands", "Brasil", "ไทย", "Ελληνικά", "Slovák", "Dansk", "Српски", "Polski", "Shqiptare", "Slovenščina", "Български", "Український")

/**
 * Keys are lookup identifiers and not always the English text shown. For example, "Update failed"
 * shows "Update failed. Try again." in column 0. Each list holds one string per language in
 * homeLanguages order, so the list for "Weather" gives "Météo" at index 3 because "Français" is at
 * index 3 of homeLanguages.
 */
private val homeTranslations: Map<String, List<String>> = mapOf(
    "New update" to listOf("New update", "تحديث جديد", "Nueva actualización", "Nouvelle mise à jour", "Neues Update", "Nuovo aggiornamento", "Nova atualização", "Yeni güncelleme", "Новое обновление", "有新版本", "नया अपडेट", "Nieuwe update", "Nova atualização", "อัปเดตใหม่", "Νέα ενημέρωση", "Nová aktualizácia", "Ny opdatering", "Ново ажурирање", "Nowa aktualizacja", "Përditësim i ri", "Nova posodobitev", "Нова актуализация", "Нове оновлення"),
    "Download" to listOf("Download", "تحميل", "Descargar", "Télécharger", "Herunterladen", "Scarica", "Baixar", "İndir", "Скачать", "下载", "डाउनलोड", "Downloaden", "Baixar", "ดาวน์โหลด", "Λήψη", "Stiahnuť", "Download", "Преузми", "Pobierz", "Shkarko", "Prenesi", "Изтегляне", "Завантажити"),
    "Later" to listOf("Later", "لاحقًا", "Más tarde", "Plus tard", "Später", "Più tardi", "Mais tarde", "Daha sonra", "Позже", "稍后", "बाद में", "Later", "Mais tarde", "ภายหลัง", "Αργότερα", "Neskôr", "Senere", "Касније", "Później", "Më vonë", "Pozneje", "По-късно", "Пізніше"),
    "Install update" to listOf("Install update", "تثبيت التحديث", "Instalar actualización", "Installer la mise à jour", "Update installieren", "Installa aggiornamento", "Instalar atualização", "Güncellemeyi yükle", "Установить обновление", "安装更新", "अपडेट इंस्टॉल करें", "Update installeren", "Instalar atualização", "ติดตั้งอัปเดต", "Εγκατάσταση ενημέρωσης", "Inštalovať aktualizáciu", "Installer opdatering", "Инсталирај ажурирање", "Zainstaluj aktualizację", "Instalo përditësimin", "Namesti posodobitev", "Инсталирай актуализацията", "Встановити оновлення"),
    "Downloading" to listOf("Downloading", "جاري التحميل", "Descargando", "Téléchargement", "Wird heruntergeladen", "Download in corso", "Baixando", "İndiriliyor", "Загрузка", "正在下载", "डाउनलोड हो रहा है", "Downloaden", "Baixando", "กำลังดาวน์โหลด", "Γίνεται λήψη", "Sťahovanie", "Downloader", "Преузимање", "Pobieranie", "Duke shkarkuar", "Prenašanje", "Изтегляне", "Завантаження"),
    "Update failed" to listOf("Update failed. Try again.", "تعذّر التحديث، حاول مرة ثانية.", "Error al actualizar. Reintenta.", "Échec de la mise à jour. Réessayez.", "Update fehlgeschlagen. Erneut versuchen.", "Aggiornamento non riuscito. Riprova.", "Falha na atualização. Tente novamente.", "Güncelleme başarısız. Tekrar deneyin.", "Ошибка обновления. Повторите.", "更新失败，请重试。", "अपडेट विफल। फिर प्रयास करें।", "Update mislukt. Probeer opnieuw.", "Falha na atualização. Tente novamente.", "อัปเดตไม่สำเร็จ ลองอีกครั้ง", "Η ενημέρωση απέτυχε. Δοκιμάστε ξανά.", "Aktualizácia zlyhala. Skúste znova.", "Opdatering mislykkedes. Prøv igen.", "Ажурирање није успело. Покушајте поново.", "Aktualizacja nieudana. Spróbuj ponownie.", "Përditësimi dështoi. Provoni përsëri.", "Posodobitev ni uspela. Poskusite znova.", "Неуспешна актуализация. Опитайте пак.", "Помилка оновлення. Спробуйте ще раз."),
    "Version" to listOf("Version", "الإصدار", "Versión", "Version", "Version", "Versione", "Versão", "Sürüm", "Версия", "版本", "संस्करण", "Versie", "Versão", "เวอร์ชัน", "Έκδοση", "Verzia", "Version", "Верзија", "Wersja", "Versioni", "Različica", "Версия", "Версія"),
    "Playlist expiry" to listOf("Playlist expiry", "انتهاء المصدر", "Vencimiento de lista", "Expiration de la liste", "Playlist-Ablauf", "Scadenza playlist", "Validade da lista", "Liste bitişi", "Срок плейлиста", "播放列表到期", "प्लेलिस्ट समाप्ति", "Playlist verloopt", "Validade da lista", "วันหมดอายุรายการ", "Λήξη λίστας", "Platnosť playlistu", "Playlist udløber", "Истек листе", "Ważność playlisty", "Skadimi i listës", "Potek seznama", "Изтичане на плейлиста", "Термін плейлиста"),
    "Weather" to listOf("Weather", "الجو", "Clima", "Météo", "Wetter", "Meteo", "Clima", "Hava", "Погода", "天气", "मौसम", "Weer", "Clima", "สภาพอากาศ", "Καιρός", "Počasie", "Vejr", "Време", "Pogoda", "Moti", "Vreme", "Времето", "Погода"),
    "Update permission" to listOf("Allow installation in Android settings, then return and tap Install update.", "اسمح بالتثبيت من إعدادات أندرويد، ثم ارجع واضغط تثبيت التحديث.", "Permite la instalación en los ajustes de Android y vuelve a pulsar Instalar actualización.", "Autorisez l’installation dans les paramètres Android, puis revenez installer la mise à jour.", "Installation in den Android-Einstellungen erlauben, dann zurückkehren und das Update installieren.", "Consenti l’installazione nelle impostazioni Android, poi torna e installa l’aggiornamento.", "Permita a instalação nas configurações do Android, depois volte e instale a atualização.", "Android ayarlarında yüklemeye izin verin, ardından dönüp güncellemeyi yükleyin.", "Разрешите установку в настройках Android, затем вернитесь и установите обновление.", "请在安卓设置中允许安装，然后返回并点击安装更新。", "Android सेटिंग में इंस्टॉल करने की अनुमति दें, फिर वापस आकर अपडेट इंस्टॉल करें।", "Sta installatie toe in de Android-instellingen, keer terug en installeer de update.", "Permita a instalação nas configurações do Android, depois volte e instale a atualização.", "อนุญาตการติดตั้งในการตั้งค่า Android แล้วกลับมาติดตั้งอัปเดต", "Επιτρέψτε την εγκατάσταση στις ρυθμίσεις Android και επιστρέψτε για εγκατάσταση ενημέρωσης.", "Povoľte inštaláciu v nastaveniach Androidu, potom sa vráťte a nainštalujte aktualizáciu.", "Tillad installation i Android-indstillingerne, vend tilbage og installer opdateringen.", "Дозволите инсталацију у Android подешавањима, затим се вратите и инсталирајте ажурирање.", "Zezwól na instalację w ustawieniach Androida, wróć i zainstaluj aktualizację.", "Lejo instalimin te cilësimet e Android, pastaj kthehu dhe instalo përditësimin.", "Dovolite namestitev v nastavitvah Androida, nato se vrnite in namestite posodobitev.", "Разрешете инсталиране в настройките на Android, след това се върнете и инсталирайте актуализацията.", "Дозвольте встановлення в налаштуваннях Android, потім поверніться та встановіть оновлення."),
)

/**
 * Returns the list that defines the column indices used by homeText. A caller that offers these
 * names as choices and passes the picked name back to homeText gets the matching column.
 */
fun getHomeLanguages(): List<String> = homeLanguages

/**
 * Lookup runs in two stages, and a key present in homeTranslations never reaches the when block. A
 * key in neither table comes back unchanged, so an untranslated key still shows as readable
 * English. For example, homeText("Search", "Deutsch") misses the main table. It then reaches the
 * "Search" branch, and because "Deutsch" is neither Arabic nor Spanish it returns "Search".
 */
fun homeText(text: String, language: String): String {
    // indexOf yields -1 for a name that is not in homeLanguages, and coerceAtLeast turns that into
    // 0. An unknown or misspelled language therefore reads the English column instead of failing.
    // For example, "english" in lower case gives -1, then 0, then the English text.
    val i = homeLanguages.indexOf(language).coerceAtLeast(0)
    // getOrNull returns null instead of throwing when a translation list is shorter than
    // homeLanguages. In that case control falls through to the when block, as it does for a key
    // missing from the map. A hit returns early, so the fallback table cannot override a string
    // found here.
    homeTranslations[text]?.getOrNull(i)?.let { return it }
    // Fallback entries only carry English, Arabic and Spanish; other languages get English.
    return when (text) {
        "No expiry" -> listOf("No expiry", "بدون تاريخ انتهاء", "Sin vencimiento")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Search" -> listOf("Search", "بحث", "Buscar")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Cannot determine expiry" -> listOf("Provider does not supply an expiry date", "المصدر ما يوفّر تاريخ انتهاء", "El proveedor no indica vencimiento")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Update permission" -> listOf("Allow this app to install updates in Android settings, then return and tap Install update.", "اسمح للتطبيق بتثبيت التحديثات من إعدادات أندرويد، ثم ارجع واضغط تثبيت التحديث.", "Permite instalar actualizaciones en los ajustes de Android y vuelve a pulsar Instalar actualización.")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Choose city" -> listOf("Choose city", "اختيار المدينة", "Elegir ciudad")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "City" -> listOf("City", "المدينة", "Ciudad")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "days left" -> listOf("days left", "يوم متبقي", "días restantes")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Expired" -> listOf("Expired", "منتهي", "Vencido")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "No sources" -> listOf("No sources selected", "ماكو مصادر مختارة", "Sin listas seleccionadas")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Unavailable" -> listOf("Unavailable", "غير متوفر", "No disponible")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        "Checking" -> listOf("Checking…", "جاري الفحص…", "Comprobando…")[if (language == "العربية") 1 else if (language == "Español") 2 else 0]
        else -> text
    }
}

@Composable
fun ht(text: String): String = homeText(text, LocalAppLanguage.current)
