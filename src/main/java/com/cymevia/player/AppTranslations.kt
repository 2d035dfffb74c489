/*
 * Translates English interface strings into the language chosen through a composition local, and
 * returns the input unchanged when no source has a match. tr reads the current language and tries
 * its sources in a fixed order: an inline table of tutorial labels, two per-language maps, the
 * extra-language maps, and finally the eleven-column table whose columns are picked by position in
 * languageNames. Before the last two stages it splits off any leading run of characters that are
 * neither letters nor digits. Decorated labels can then still match, and the prefix is put back on
 * the result. The first source that yields a string wins, so earlier tables override later ones
 * for the same English text.
 */
package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Holds the active language as a display name, compared by exact string equality against
 * languageNames and the keys of extraTranslations. "Deutsch" matches, but "deutsch" or a locale
 * code such as "de" does not. The default "English" appears in neither list, so without a provider
 * the last two stages of tr hand back the source text. Because this is created with
 * compositionLocalOf, providing a new value recomposes the composables that read it, and every
 * call to tr reads it.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "English" }

/**
 * A name's position in this list is the index tr uses to pick that language's string from each
 * list in translations. For example, "Deutsch" at position 3 selects the fourth element, which is
 * "Staffel" for "Season". Inserting, removing or reordering a name shifts every column, and
 * languages get paired with the wrong strings unless every list in translations changes the same
 * way. A name missing from this list gets no lookup in translations.
 */
private val languageNames = listOf(
    "العربية",      // 0
    "Español",      // 1
    "Français",     // 2
    "Deutsch",      // 3
    "Italiano",     // 4
    "Português",    // 5
    "Türkçe",       // 6
    "Русский",      // 7
    "中文",          // 8
    "हिन्दी",       // 9
    "Nederlands"    // 10
)

/**
 * Maps each English source string to its translations, listed in languageNames order. tr reads the
 * list through getOrNull, so if a list is shorter than languageNames, the later languages simply
 * miss and the caller gets its text back rather than an exception. Keys match exactly, including
 * case, spacing and trailing marks such as "?", "…" or "›", so "Delete playlist?" and "Delete
 * playlist" are different keys. Near pairs such as "Favorite"/"Favorites" or "Live"/"Live TV" each
 * need their own entry. Adding a string means adding one key with one value per language name, in
 * the same order.
 */
private val translations: Map<String, List<String>> = mapOf(
    "Season" to listOf("الموسم", "Temporada", "Saison", "Staffel", "Stagione", "Temporada", "Sezon", "Сезон", "季", "सीज़न", "Seizoen"),
    "Seasons" to listOf("مواسم", "temporadas", "saisons", "Staffeln", "stagioni", "temporadas", "sezon", "сезонов", "季", "सीज़न", "seizoenen"),
    "episodes" to listOf("حلقات", "episodios", "épisodes", "Folgen", "episodi", "episódios", "bölüm", "серий", "集", "एपिसोड", "afleveringen"),
    "Director" to listOf("المخرج", "Dirección", "Réalisation", "Regie", "Regia", "Direção", "Yönetmen", "Режиссёр", "导演", "निर्देशक", "Regie"),
    "Cast" to listOf("الممثلون", "Reparto", "Distribution", "Besetzung", "Cast", "Elenco", "Oyuncular", "В ролях", "演员", "कलाकार", "Cast"),
    "More in this category" to listOf("المزيد من هذا القسم", "Más en esta categoría", "Plus dans cette catégorie", "Mehr in dieser Kategorie", "Altro in questa categoria", "Mais nesta categoria", "Bu kategoride daha fazla", "Ещё в этой категории", "此分类更多内容", "इस श्रेणी में और", "Meer in deze categorie"),
    "Source order" to listOf("ترتيب المصدر", "Orden del proveedor", "Ordre du fournisseur", "Anbieterreihenfolge", "Ordine del fornitore", "Ordem do provedor", "Sağlayıcı sırası", "Порядок провайдера", "来源顺序", "स्रोत क्रम", "Bronvolgorde"),
    "Scan to Activate" to listOf("امسح للتفعيل", "Escanea para activar", "Scanner pour activer", "Zum Aktivieren scannen", "Scansiona per attivare", "Escaneie para ativar", "Etkinleştirmek için tara", "Сканировать для активации", "扫码激活", "सक्रिय करने के लिए स्कैन करें", "Scan om te activeren"),
    "Scan the QR code to activate your app or upload your playlist from the website." to listOf("امسح رمز QR لتفعيل التطبيق أو رفع قائمة التشغيل من الموقع.", "Escanea el código QR para activar la app o subir tu lista desde el sitio web.", "Scannez le QR code pour activer l’application ou charger votre liste depuis le site.", "Scanne den QR-Code, um die App zu aktivieren oder deine Playlist auf der Website hochzuladen.", "Scansiona il codice QR per attivare l’app o caricare la playlist dal sito.", "Escaneie o QR code para ativar o app ou enviar sua lista pelo site.", "Uygulamayı etkinleştirmek veya web sitesinden liste yüklemek için QR kodunu tarayın.", "Сканируйте QR-код для активации приложения или загрузки плейлиста на сайте.", "扫描二维码以激活应用或从网站上传播放列表。", "ऐप सक्रिय करने या वेबसाइट से प्लेलिस्ट अपलोड करने के लिए QR कोड स्कैन करें।", "Scan de QR-code om de app te activeren of je afspeellijst via de website te uploaden."),
    "You can also activate through our website or your reseller panel." to listOf("يمكنك أيضاً التفعيل عبر موقعنا أو لوحة الموزع.", "También puedes activar desde nuestro sitio o el panel de tu distribuidor.", "Vous pouvez aussi activer via notre site ou le panneau du revendeur.", "Du kannst auch über unsere Website oder deinen Händler aktivieren.", "Puoi attivare anche dal sito o dal pannello del rivenditore.", "Você também pode ativar pelo site ou painel do revendedor.", "Web sitemizden veya bayinizin panelinden de etkinleştirebilirsiniz.", "Активация также доступна на сайте или через панель продавца.", "也可通过我们的网站或经销商面板激活。", "आप हमारी वेबसाइट या अपने विक्रेता के पैनल से भी सक्रिय कर सकते हैं।", "Je kunt ook activeren via onze website of je verkoperspaneel."),
    "Activate this device" to listOf("فعّل هذا الجهاز", "Activa este dispositivo", "Activer cet appareil", "Dieses Gerät aktivieren", "Attiva il dispositivo", "Ativar este dispositivo", "Bu cihazı etkinleştir", "Активировать устройство", "激活此设备", "यह डिवाइस सक्रिय करें", "Dit apparaat activeren"),
    "Upload your playlist" to listOf("ارفع قائمة التشغيل", "Sube tu lista", "Charger votre liste", "Playlist hochladen", "Carica la playlist", "Enviar sua lista", "Listenizi yükleyin", "Загрузить плейлист", "上传播放列表", "अपनी प्लेलिस्ट अपलोड करें", "Je afspeellijst uploaden"),
    "Start watching" to listOf("ابدأ المشاهدة", "Empieza a ver", "Commencer à regarder", "Jetzt ansehen", "Inizia a guardare", "Começar a assistir", "İzlemeye başla", "Начать просмотр", "开始观看", "देखना शुरू करें", "Begin met kijken"),
    "App activated" to listOf("التطبيق مفعّل", "Aplicación activada", "Application activée", "App aktiviert", "App attivata", "App ativado", "Uygulama etkinleştirildi", "Приложение активировано", "应用已激活", "ऐप सक्रिय है", "App geactiveerd"),
    "Activation expired" to listOf("انتهى التفعيل", "Activación vencida", "Activation expirée", "Aktivierung abgelaufen", "Attivazione scaduta", "Ativação expirada", "Etkinleştirme süresi doldu", "Срок активации истёк", "激活已过期", "सक्रियण समाप्त", "Activering verlopen"),
    "Device inactive" to listOf("الجهاز غير مفعّل", "Dispositivo inactivo", "Appareil inactif", "Gerät inaktiv", "Dispositivo inattivo", "Dispositivo inativo", "Cihaz etkin değil", "Устройство неактивно", "设备未激活", "डिवाइस निष्क्रिय है", "Apparaat inactief"),
    "Checking activation" to listOf("جاري فحص التفعيل", "Comprobando activación", "Vérification de l’activation", "Aktivierung wird geprüft", "Verifica attivazione", "Verificando ativação", "Etkinleştirme kontrol ediliyor", "Проверка активации", "正在检查激活", "सक्रियण की जाँच", "Activering controleren"),
    "Continue" to listOf("متابعة", "Continuar", "Continuer", "Weiter", "Continua", "Continuar", "Devam", "Продолжить", "继续", "जारी रखें", "Doorgaan"),
    "No episodes available from this source" to listOf("لا توجد حلقات متاحة من هذا المصدر", "No hay episodios en esta fuente", "Aucun épisode disponible dans cette source", "Keine Folgen von dieser Quelle verfügbar", "Nessun episodio disponibile da questa fonte", "Nenhum episódio disponível nesta fonte", "Bu kaynakta bölüm yok", "В этом источнике нет серий", "此来源暂无剧集", "इस स्रोत से कोई एपिसोड उपलब्ध नहीं", "Geen afleveringen beschikbaar in deze bron"),
    "Home" to listOf("الرئيسية", "Inicio", "Accueil", "Startseite", "Home", "Início", "Ana Sayfa", "Главная", "首页", "होम", "Start"),
    "Live" to listOf("البث المباشر", "En vivo", "Direct", "Live", "Diretta", "Ao vivo", "Canlı", "Прямой эфир", "直播", "लाइव", "Live"),
    "Live TV" to listOf("البث المباشر", "TV en vivo", "TV en direct", "Live-TV", "TV in diretta", "TV ao vivo", "Canlı TV", "Прямой эфир", "直播电视", "लाइव टीवी", "Live-tv"),
    "Movies" to listOf("الأفلام", "Películas", "Films", "Filme", "Film", "Filmes", "Filmler", "Фильмы", "电影", "फ़िल्में", "Films"),
    "Movie" to listOf("فيلم", "Película", "Film", "Film", "Film", "Filme", "Film", "Фильм", "电影", "फ़िल्म", "Film"),
    "Series" to listOf("المسلسلات", "Series", "Séries", "Serien", "Serie TV", "Séries", "Diziler", "Сериалы", "剧集", "सीरीज़", "Series"),
    "Settings" to listOf("الإعدادات", "Ajustes", "Paramètres", "Einstellungen", "Impostazioni", "Configurações", "Ayarlar", "Настройки", "设置", "सेटिंग्स", "Instellingen"),
    "Playlist" to listOf("قائمة التشغيل", "Lista IPTV", "Liste de lecture", "Playlist", "Playlist", "Lista de reprodução", "Oynatma listesi", "Плейлист", "播放列表", "प्लेलिस्ट", "Afspeellijst"),
    "Playlist Manager" to listOf("إدارة القوائم", "Administrar listas", "Gestion des listes", "Playlist-Verwaltung", "Gestione playlist", "Gerenciar listas", "Liste yöneticisi", "Управление плейлистами", "播放列表管理", "प्लेलिस्ट प्रबंधन", "Afspeellijsten beheren"),
    "Reload" to listOf("تحديث", "Recargar", "Recharger", "Neu laden", "Ricarica", "Recarregar", "Yenile", "Обновить", "重新加载", "रीलोड", "Opnieuw laden"),
    "Favorite" to listOf("المفضلة", "Favorito", "Favori", "Favoriten", "Preferiti", "Favorito", "Favori", "Избранное", "收藏", "पसंदीदा", "Favoriet"),
    "Favorites" to listOf("المفضلة", "Favoritos", "Favoris", "Favoriten", "Preferiti", "Favoritos", "Favoriler", "Избранное", "收藏", "पसंदीदा", "Favorieten"),
    "Exit" to listOf("خروج", "Salir", "Quitter", "Beenden", "Esci", "Sair", "Çıkış", "Выход", "退出", "बाहर जाएँ", "Afsluiten"),
    "History" to listOf("السجل", "Historial", "Historique", "Verlauf", "Cronologia", "Histórico", "Geçmiş", "История", "历史记录", "इतिहास", "Geschiedenis"),
    "Back" to listOf("رجوع", "Volver", "Retour", "Zurück", "Indietro", "Voltar", "Geri", "Назад", "返回", "वापस", "Terug"),
    "Play" to listOf("تشغيل", "Reproducir", "Lire", "Abspielen", "Riproduci", "Reproduzir", "Oynat", "Воспроизвести", "播放", "चलाएँ", "Afspelen"),
    "Play Now" to listOf("شغّل الآن", "Reproducir ahora", "Lire maintenant", "Jetzt abspielen", "Riproduci ora", "Reproduzir agora", "Şimdi oynat", "Смотреть сейчас", "立即播放", "अभी चलाएँ", "Nu afspelen"),
    "Watch Now" to listOf("شاهد الآن", "Ver ahora", "Regarder", "Jetzt ansehen", "Guarda ora", "Assistir agora", "Şimdi izle", "Смотреть", "立即观看", "अभी देखें", "Nu kijken"),
    "Continue Watching" to listOf("متابعة المشاهدة", "Continuar viendo", "Reprendre", "Weiterschauen", "Continua a guardare", "Continuar assistindo", "İzlemeye devam et", "Продолжить просмотр", "继续观看", "देखना जारी रखें", "Verder kijken"),
    "Trailer" to listOf("الإعلان", "Tráiler", "Bande-annonce", "Trailer", "Trailer", "Trailer", "Fragman", "Трейлер", "预告片", "ट्रेलर", "Trailer"),
    "Add to Favorite" to listOf("أضف للمفضلة", "Añadir a favoritos", "Ajouter aux favoris", "Zu Favoriten", "Aggiungi ai preferiti", "Adicionar aos favoritos", "Favorilere ekle", "В избранное", "加入收藏", "पसंदीदा में जोड़ें", "Toevoegen aan favorieten"),
    "All" to listOf("الكل", "Todos", "Tout", "Alle", "Tutti", "Todos", "Tümü", "Все", "全部", "सभी", "Alles"),
    "All Movies" to listOf("كل الأفلام", "Todas las películas", "Tous les films", "Alle Filme", "Tutti i film", "Todos os filmes", "Tüm filmler", "Все фильмы", "全部电影", "सभी फ़िल्में", "Alle films"),
    "All Series" to listOf("كل المسلسلات", "Todas las series", "Toutes les séries", "Alle Serien", "Tutte le serie", "Todas as séries", "Tüm diziler", "Все сериалы", "全部剧集", "सभी सीरीज़", "Alle series"),
    "Categories" to listOf("التصنيفات", "Categorías", "Catégories", "Kategorien", "Categorie", "Categorias", "Kategoriler", "Категории", "分类", "श्रेणियाँ", "Categorieën"),
    "channels" to listOf("قنوات", "canales", "chaînes", "Kanäle", "canali", "canais", "kanal", "каналов", "频道", "चैनल", "kanalen"),
    "Search" to listOf("بحث", "Buscar", "Rechercher", "Suchen", "Cerca", "Pesquisar", "Ara", "Поиск", "搜索", "खोजें", "Zoeken"),
    "Search channels, categories…" to listOf("ابحث عن القنوات والباقات…", "Buscar canales y categorías…", "Rechercher chaînes, catégories…", "Kanäle und Kategorien suchen…", "Cerca canali e categorie…", "Pesquisar canais e categorias…", "Kanal ve kategori ara…", "Поиск каналов и категорий…", "搜索频道及分类…", "चैनल और श्रेणियाँ खोजें…", "Zoek kanalen en categorieën…"),
    "EPG" to listOf("دليل البرامج", "Guía TV", "Guide TV", "Programmführer", "Guida TV", "Guia TV", "Program rehberi", "Телепрограмма", "节目指南", "कार्यक्रम गाइड", "Programmagids"),
    "EPG Guide" to listOf("دليل البرامج", "Guía de programas", "Guide des programmes", "Programmübersicht", "Guida programmi", "Guia de programas", "Program rehberi", "Телепрограмма", "节目指南", "कार्यक्रम गाइड", "Programmagids"),
    "Change Language" to listOf("تغيير اللغة", "Cambiar idioma", "Changer de langue", "Sprache ändern", "Cambia lingua", "Alterar idioma", "Dili değiştir", "Сменить язык", "切换语言", "भाषा बदलें", "Taal wijzigen"),
    "Parental Control" to listOf("الرقابة الأبوية", "Control parental", "Contrôle parental", "Kindersicherung", "Controllo genitori", "Controle parental", "Ebeveyn kontrolü", "Родительский контроль", "家长控制", "अभिभावकीय नियंत्रण", "Ouderlijk toezicht"),
    "Change Playlist" to listOf("تغيير القائمة", "Cambiar lista", "Changer de liste", "Playlist wechseln", "Cambia playlist", "Alterar lista", "Liste değiştir", "Сменить плейлист", "切换播放列表", "प्लेलिस्ट बदलें", "Afspeellijst wijzigen"),
    "+ Add Playlist" to listOf("+ إضافة قائمة", "+ Añadir lista", "+ Ajouter une liste", "+ Playlist hinzufügen", "+ Aggiungi playlist", "+ Adicionar lista", "+ Liste ekle", "+ Добавить плейлист", "+ 添加播放列表", "+ प्लेलिस्ट जोड़ें", "+ Afspeellijst toevoegen"),
    "Add New Playlist" to listOf("إضافة قائمة جديدة", "Añadir nueva lista", "Ajouter une liste", "Neue Playlist hinzufügen", "Aggiungi playlist", "Adicionar lista", "Yeni liste ekle", "Добавить плейлист", "添加播放列表", "नई प्लेलिस्ट जोड़ें", "Nieuwe afspeellijst"),
    "M3U URL" to listOf("رابط M3U", "URL M3U", "Lien M3U", "M3U-URL", "URL M3U", "URL M3U", "M3U bağlantısı", "Ссылка M3U", "M3U 链接", "M3U लिंक", "M3U-URL"),
    "Xtream Codes" to listOf("رموز Xtream", "Códigos Xtream", "Codes Xtream", "Xtream-Codes", "Codici Xtream", "Códigos Xtream", "Xtream kodları", "Коды Xtream", "Xtream 代码", "Xtream कोड", "Xtream-codes"),
    "Local M3U File" to listOf("ملف M3U محلي", "Archivo M3U local", "Fichier M3U local", "Lokale M3U-Datei", "File M3U locale", "Arquivo M3U local", "Yerel M3U dosyası", "Локальный файл M3U", "本地 M3U 文件", "लोकल M3U फ़ाइल", "Lokaal M3U-bestand"),
    "Playlist Name" to listOf("اسم القائمة", "Nombre de lista", "Nom de la liste", "Playlist-Name", "Nome playlist", "Nome da lista", "Liste adı", "Название плейлиста", "播放列表名称", "प्लेलिस्ट नाम", "Naam afspeellijst"),
    "Host URL" to listOf("رابط الخادم", "URL del servidor", "URL du serveur", "Server-URL", "URL server", "URL do servidor", "Sunucu URL'si", "Адрес сервера", "服务器地址", "सर्वर URL", "Server-URL"),
    "Username" to listOf("اسم المستخدم", "Usuario", "Nom d’utilisateur", "Benutzername", "Nome utente", "Usuário", "Kullanıcı adı", "Имя пользователя", "用户名", "उपयोगकर्ता नाम", "Gebruikersnaam"),
    "Password" to listOf("كلمة المرور", "Contraseña", "Mot de passe", "Passwort", "Password", "Senha", "Şifre", "Пароль", "密码", "पासवर्ड", "Wachtwoord"),
    "Test Connection" to listOf("اختبار الاتصال", "Probar conexión", "Tester la connexion", "Verbindung testen", "Verifica connessione", "Testar conexão", "Bağlantıyı test et", "Проверить подключение", "测试连接", "कनेक्शन जाँचें", "Verbinding testen"),
    "Save & Load" to listOf("حفظ وتحميل", "Guardar y cargar", "Enregistrer et charger", "Speichern und laden", "Salva e carica", "Salvar e carregar", "Kaydet ve yükle", "Сохранить и загрузить", "保存并加载", "सहेजें और लोड करें", "Opslaan en laden"),
    "Cancel" to listOf("إلغاء", "Cancelar", "Annuler", "Abbrechen", "Annulla", "Cancelar", "İptal", "Отмена", "取消", "रद्द करें", "Annuleren"),
    "Close" to listOf("إغلاق", "Cerrar", "Fermer", "Schließen", "Chiudi", "Fechar", "Kapat", "Закрыть", "关闭", "बंद करें", "Sluiten"),
    "Delete" to listOf("حذف", "Eliminar", "Supprimer", "Löschen", "Elimina", "Excluir", "Sil", "Удалить", "删除", "हटाएँ", "Verwijderen"),
    "Delete playlist?" to listOf("حذف القائمة؟", "¿Eliminar lista?", "Supprimer la liste ?", "Playlist löschen?", "Eliminare playlist?", "Excluir lista?", "Liste silinsin mi?", "Удалить плейлист?", "删除播放列表？", "प्लेलिस्ट हटाएँ?", "Afspeellijst verwijderen?"),
    "Refresh" to listOf("تحديث", "Actualizar", "Actualiser", "Aktualisieren", "Aggiorna", "Atualizar", "Yenile", "Обновить", "刷新", "रीफ़्रेश", "Vernieuwen"),
    "Rename" to listOf("إعادة تسمية", "Renombrar", "Renommer", "Umbenennen", "Rinomina", "Renomear", "Yeniden adlandır", "Переименовать", "重命名", "नाम बदलें", "Hernoemen"),
    "Replace" to listOf("استبدال", "Reemplazar", "Remplacer", "Ersetzen", "Sostituisci", "Substituir", "Değiştir", "Заменить", "替换", "बदलें", "Vervangen"),
    "Active" to listOf("نشط", "Activo", "Actif", "Aktiv", "Attivo", "Ativo", "Etkin", "Активный", "启用中", "सक्रिय", "Actief"),
    "Device Information" to listOf("معلومات الجهاز", "Información del dispositivo", "Infos appareil", "Geräteinformationen", "Info dispositivo", "Informações do dispositivo", "Cihaz bilgileri", "Информация об устройстве", "设备信息", "डिवाइस जानकारी", "Apparaatgegevens"),
    "MAC Address" to listOf("عنوان MAC", "Dirección MAC", "Adresse MAC", "MAC-Adresse", "Indirizzo MAC", "Endereço MAC", "MAC adresi", "MAC-адрес", "MAC 地址", "MAC पता", "MAC-adres"),
    "Device Key" to listOf("مفتاح الجهاز", "Clave de dispositivo", "Clé appareil", "Geräteschlüssel", "Chiave dispositivo", "Chave do dispositivo", "Cihaz anahtarı", "Ключ устройства", "设备密钥", "डिवाइस कुंजी", "Apparaatsleutel"),
    "OTP Number" to listOf("رمز التحقق", "Código OTP", "Code OTP", "OTP-Code", "Codice OTP", "Código OTP", "OTP kodu", "Код OTP", "一次性验证码", "OTP नंबर", "OTP-code"),
    "Restore Key" to listOf("مفتاح الاستعادة", "Clave de recuperación", "Clé de restauration", "Wiederherstellungsschlüssel", "Chiave ripristino", "Chave de restauração", "Kurtarma anahtarı", "Ключ восстановления", "恢复密钥", "रिकवरी कुंजी", "Herstelsleutel"),
    "Content Subscription Expiry" to listOf("انتهاء اشتراك المحتوى", "Vencimiento del contenido", "Expiration abonnement", "Abo-Ablauf", "Scadenza abbonamento", "Validade da assinatura", "İçerik aboneliği bitişi", "Срок подписки", "内容订阅到期", "सदस्यता समाप्ति", "Einde contentabonnement"),
    "App Activation Expiry" to listOf("انتهاء تفعيل التطبيق", "Vencimiento de activación", "Expiration activation", "Aktivierung läuft ab", "Scadenza attivazione", "Validade da ativação", "Uygulama etkinleştirme bitişi", "Окончание активации", "应用激活到期", "ऐप सक्रियण समाप्ति", "Einde appactivatie"),
    "Your Playlists" to listOf("قوائم التشغيل", "Tus listas", "Vos listes", "Deine Playlists", "Le tue playlist", "Suas listas", "Listelerin", "Ваши плейлисты", "我的播放列表", "आपकी प्लेलिस्ट", "Je afspeellijsten"),
    "No saved playlists yet. Add an M3U URL or Xtream source." to listOf("ماكو قوائم محفوظة. أضف رابط M3U أو Xtream.", "Sin listas guardadas. Añade M3U o Xtream.", "Aucune liste enregistrée. Ajoutez M3U ou Xtream.", "Keine Playlist gespeichert. M3U oder Xtream hinzufügen.", "Nessuna playlist salvata. Aggiungi M3U o Xtream.", "Nenhuma lista salva. Adicione M3U ou Xtream.", "Kayıtlı liste yok. M3U veya Xtream ekleyin.", "Нет плейлистов. Добавьте M3U или Xtream.", "尚未保存播放列表，请添加 M3U 或 Xtream。", "कोई प्लेलिस्ट नहीं। M3U या Xtream जोड़ें।", "Nog geen afspeellijsten. Voeg M3U of Xtream toe."),
    "Video Quality" to listOf("جودة الفيديو", "Calidad de vídeo", "Qualité vidéo", "Videoqualität", "Qualità video", "Qualidade de vídeo", "Video kalitesi", "Качество видео", "视频画质", "वीडियो गुणवत्ता", "Videokwaliteit"),
    "Subtitles" to listOf("الترجمة", "Subtítulos", "Sous-titres", "Untertitel", "Sottotitoli", "Legendas", "Altyazılar", "Субтитры", "字幕", "उपशीर्षक", "Ondertiteling"),
    "Audio Track" to listOf("المسار الصوتي", "Pista de audio", "Piste audio", "Tonspur", "Traccia audio", "Faixa de áudio", "Ses parçası", "Аудиодорожка", "音轨", "ऑडियो ट्रैक", "Audiospoor"),
    "Playback Speed" to listOf("سرعة التشغيل", "Velocidad", "Vitesse de lecture", "Wiedergabegeschwindigkeit", "Velocità", "Velocidade", "Oynatma hızı", "Скорость воспроизведения", "播放速度", "प्लेबैक गति", "Afspeelsnelheid"),
    "Seasons & Episodes" to listOf("المواسم والحلقات", "Temporadas y episodios", "Saisons et épisodes", "Staffeln und Folgen", "Stagioni ed episodi", "Temporadas e episódios", "Sezonlar ve bölümler", "Сезоны и серии", "季与集", "सीज़न और एपिसोड", "Seizoenen en afleveringen"),
    "You May Also Like" to listOf("قد يعجبك أيضًا", "También te puede gustar", "Vous aimerez aussi", "Das könnte dir gefallen", "Ti potrebbe piacere", "Você também pode gostar", "Bunları da beğenebilirsin", "Вам также понравится", "猜你喜欢", "आपको यह भी पसंद आ सकता है", "Misschien vind je dit leuk"),
    "Recently Viewed" to listOf("شوهد مؤخرًا", "Vistos recientemente", "Vus récemment", "Zuletzt angesehen", "Visti di recente", "Vistos recentemente", "Son izlenenler", "Недавно просмотрено", "最近观看", "हाल ही में देखा", "Onlangs bekeken"),
    "Watch live channels" to listOf("شاهد القنوات المباشرة", "Ver canales en vivo", "Regarder les chaînes", "Live-Sender ansehen", "Guarda i canali live", "Assistir canais ao vivo", "Canlı kanalları izle", "Смотреть прямой эфир", "观看直播频道", "लाइव चैनल देखें", "Livekanalen bekijken"),
    "Browse all movies" to listOf("تصفح كل الأفلام", "Explorar películas", "Parcourir les films", "Filme durchsuchen", "Sfoglia i film", "Explorar filmes", "Filmlere göz at", "Все фильмы", "浏览所有电影", "सभी फ़िल्में देखें", "Bekijk alle films"),
    "Browse all series" to listOf("تصفح كل المسلسلات", "Explorar series", "Parcourir les séries", "Serien durchsuchen", "Sfoglia le serie", "Explorar séries", "Dizilere göz at", "Все сериалы", "浏览所有剧集", "सभी सीरीज़ देखें", "Bekijk alle series"),
    "Enjoy 14 days trial" to listOf("استمتع بتجربة 14 يوم", "Disfruta 14 días de prueba", "Essai gratuit de 14 jours", "14 Tage testen", "Prova gratuita di 14 giorni", "Teste por 14 dias", "14 gün deneme", "Пробный период 14 дней", "享受14天试用", "14 दिनों का ट्रायल", "Probeer 14 dagen"),
    "Trial period ended" to listOf("انتهت الفترة التجريبية", "Período de prueba terminado", "Essai terminé", "Testzeit abgelaufen", "Periodo di prova scaduto", "Teste encerrado", "Deneme sona erdi", "Пробный период завершён", "试用期已结束", "ट्रायल समाप्त", "Proefperiode afgelopen"),
    "Activate Now" to listOf("فعّل الآن", "Activar ahora", "Activer maintenant", "Jetzt aktivieren", "Attiva ora", "Ativar agora", "Şimdi etkinleştir", "Активировать", "立即激活", "अभी सक्रिय करें", "Nu activeren"),
    "Continue Trial" to listOf("متابعة التجربة", "Continuar prueba", "Continuer l’essai", "Test fortsetzen", "Continua la prova", "Continuar teste", "Denemeye devam et", "Продолжить пробный период", "继续试用", "ट्रायल जारी रखें", "Proef voortzetten"),
    "Help" to listOf("مساعدة", "Ayuda", "Aide", "Hilfe", "Aiuto", "Ajuda", "Yardım", "Помощь", "帮助", "मदद", "Hulp"),
    "Yes, Exit" to listOf("نعم، خروج", "Sí, salir", "Oui, quitter", "Ja, beenden", "Sì, esci", "Sim, sair", "Evet, çık", "Да, выйти", "是，退出", "हाँ, बाहर", "Ja, afsluiten"),
    "No, Stay" to listOf("لا، إبقاء", "No, quedarse", "Non, rester", "Nein, bleiben", "No, resta", "Não, ficar", "Hayır, kal", "Нет, остаться", "否，留在此处", "नहीं, रहें", "Nee, blijven"),
    "Exit WORLD 4K PLAYER?" to listOf("تريد تطلع من WORLD 4K PLAYER؟", "¿Salir de WORLD 4K PLAYER?", "Quitter WORLD 4K PLAYER ?", "WORLD 4K PLAYER beenden?", "Uscire da WORLD 4K PLAYER?", "Sair do WORLD 4K PLAYER?", "WORLD 4K PLAYER'dan çık?", "Выйти из WORLD 4K PLAYER?", "退出 WORLD 4K PLAYER？", "WORLD 4K PLAYER से बाहर जाएँ?", "WORLD 4K PLAYER afsluiten?"),
    "Live Category Sort" to listOf("ترتيب باقات المباشر", "Ordenar categorías", "Tri des catégories", "Kategorie-Sortierung", "Ordina categorie", "Ordenar categorias", "Kategori sırala", "Сортировка категорий", "直播分类排序", "श्रेणी क्रम", "Categorieën sorteren"),
    "Live Channel Sort" to listOf("ترتيب القنوات", "Ordenar canales", "Tri des chaînes", "Sender sortieren", "Ordina canali", "Ordenar canais", "Kanal sırala", "Сортировка каналов", "频道排序", "चैनल क्रम", "Kanalen sorteren"),
    "VOD Category Sort" to listOf("ترتيب باقات الأفلام", "Ordenar VOD", "Tri VOD", "VOD sortieren", "Ordina VOD", "Ordenar VOD", "VOD sırala", "Сортировка VOD", "点播分类排序", "VOD क्रम", "VOD sorteren"),
    "Favorite Live Channels Sort" to listOf("ترتيب القنوات المفضلة", "Ordenar favoritos", "Trier les favoris", "Favoriten sortieren", "Ordina preferiti", "Ordenar favoritos", "Favorileri sırala", "Сортировка избранного", "收藏频道排序", "पसंदीदा क्रम", "Favorieten sorteren"),
    "Series Category Sort" to listOf("ترتيب باقات المسلسلات", "Ordenar series", "Tri des séries", "Serien sortieren", "Ordina serie", "Ordenar séries", "Dizi sırala", "Сортировка сериалов", "剧集分类排序", "सीरीज़ क्रम", "Series sorteren"),
    "Live Stream Format" to listOf("صيغة البث المباشر", "Formato de transmisión", "Format de diffusion", "Stream-Format", "Formato stream", "Formato de transmissão", "Yayın biçimi", "Формат потока", "直播格式", "स्ट्रीम प्रारूप", "Streamformaat"),
    "Hide Live Categories" to listOf("إخفاء باقات المباشر", "Ocultar categorías", "Masquer catégories", "Kategorien ausblenden", "Nascondi categorie", "Ocultar categorias", "Kategorileri gizle", "Скрыть категории", "隐藏直播分类", "श्रेणियाँ छिपाएँ", "Categorieën verbergen"),
    "Hide VOD Categories" to listOf("إخفاء باقات الأفلام", "Ocultar categorías VOD", "Masquer VOD", "VOD ausblenden", "Nascondi VOD", "Ocultar VOD", "VOD gizle", "Скрыть VOD", "隐藏点播分类", "VOD छिपाएँ", "VOD verbergen"),
    "Hide Series Categories" to listOf("إخفاء باقات المسلسلات", "Ocultar categorías series", "Masquer séries", "Serien ausblenden", "Nascondi serie", "Ocultar séries", "Dizileri gizle", "Скрыть сериалы", "隐藏剧集分类", "सीरीज़ छिपाएँ", "Series verbergen"),
    "Clear History Channels" to listOf("مسح سجل القنوات", "Borrar historial canales", "Effacer historique chaînes", "Senderverlauf löschen", "Cancella cronologia canali", "Limpar histórico canais", "Kanal geçmişini temizle", "Очистить историю каналов", "清除频道历史", "चैनल इतिहास साफ़ करें", "Kanaalgeschiedenis wissen"),
    "Clear History Movies" to listOf("مسح سجل الأفلام", "Borrar historial películas", "Effacer historique films", "Filmverlauf löschen", "Cancella cronologia film", "Limpar histórico filmes", "Film geçmişini temizle", "Очистить историю фильмов", "清除电影历史", "फ़िल्म इतिहास साफ़ करें", "Filmgeschiedenis wissen"),
    "Clear History Series" to listOf("مسح سجل المسلسلات", "Borrar historial series", "Effacer historique séries", "Serienverlauf löschen", "Cancella cronologia serie", "Limpar histórico séries", "Dizi geçmişini temizle", "Очистить историю сериалов", "清除剧集历史", "सीरीज़ इतिहास साफ़ करें", "Seriegeschiedenis wissen"),
    "Hide Live Page" to listOf("إخفاء صفحة المباشر", "Ocultar TV en vivo", "Masquer TV en direct", "Live-Seite ausblenden", "Nascondi TV live", "Ocultar TV ao vivo", "Canlı sayfayı gizle", "Скрыть прямой эфир", "隐藏直播页", "लाइव पेज छिपाएँ", "Livepagina verbergen"),
    "Hide Movies Page" to listOf("إخفاء صفحة الأفلام", "Ocultar películas", "Masquer films", "Filmseite ausblenden", "Nascondi film", "Ocultar filmes", "Film sayfasını gizle", "Скрыть фильмы", "隐藏电影页", "फ़िल्म पेज छिपाएँ", "Filmpagina verbergen"),
    "Hide Series Page" to listOf("إخفاء صفحة المسلسلات", "Ocultar series", "Masquer séries", "Serienseite ausblenden", "Nascondi serie", "Ocultar séries", "Dizi sayfasını gizle", "Скрыть сериалы", "隐藏剧集页", "सीरीज़ पेज छिपाएँ", "Seriepagina verbergen"),
    "Show Clock" to listOf("إظهار الساعة", "Mostrar reloj", "Afficher horloge", "Uhr anzeigen", "Mostra orologio", "Mostrar relógio", "Saati göster", "Показать часы", "显示时钟", "घड़ी दिखाएँ", "Klok tonen"),
    "Subtitle Settings" to listOf("إعدادات الترجمة", "Ajustes de subtítulos", "Paramètres sous-titres", "Untertitel-Einstellungen", "Impostazioni sottotitoli", "Configurações legendas", "Altyazı ayarları", "Настройки субтитров", "字幕设置", "उपशीर्षक सेटिंग्स", "Ondertitelinstellingen"),
    "Time Format" to listOf("صيغة الوقت", "Formato de hora", "Format de l’heure", "Zeitformat", "Formato ora", "Formato de hora", "Saat biçimi", "Формат времени", "时间格式", "समय प्रारूप", "Tijdnotatie"),
    "Player Options" to listOf("خيارات المشغل", "Opciones reproductor", "Options lecteur", "Player-Optionen", "Opzioni lettore", "Opções do player", "Oynatıcı seçenekleri", "Настройки плеера", "播放器选项", "प्लेयर विकल्प", "Speleropties"),
    "EPG Guide Options" to listOf("خيارات دليل البرامج", "Opciones guía TV", "Options guide TV", "EPG-Optionen", "Opzioni guida TV", "Opções guia TV", "EPG seçenekleri", "Настройки телепрограммы", "节目指南选项", "EPG विकल्प", "EPG-opties"),
    "Choose M3U file" to listOf("اختيار ملف M3U", "Elegir archivo M3U", "Choisir fichier M3U", "M3U-Datei wählen", "Scegli file M3U", "Escolher arquivo M3U", "M3U dosyası seç", "Выбрать файл M3U", "选择 M3U 文件", "M3U फ़ाइल चुनें", "Kies M3U-bestand"),
    "Load" to listOf("تحميل", "Cargar", "Charger", "Laden", "Carica", "Carregar", "Yükle", "Загрузить", "加载", "लोड करें", "Laden"),
    "Add Playlist" to listOf("إضافة قائمة", "Añadir lista", "Ajouter une liste", "Playlist hinzufügen", "Aggiungi playlist", "Adicionar lista", "Liste ekle", "Добавить плейлист", "添加播放列表", "प्लेलिस्ट जोड़ें", "Afspeellijst toevoegen"),
    "Order by name" to listOf("ترتيب حسب الاسم", "Ordenar por nombre", "Trier par nom", "Nach Name sortieren", "Ordina per nome", "Ordenar por nome", "Ada göre sırala", "По имени", "按名称排序", "नाम के अनुसार", "Sorteren op naam"),
    "Order by source" to listOf("ترتيب المصدر", "Ordenar por origen", "Trier par source", "Nach Quelle sortieren", "Ordina per sorgente", "Ordenar por fonte", "Kaynağa göre sırala", "По источнику", "按来源排序", "स्रोत के अनुसार", "Sorteren op bron"),
    "No content available" to listOf("ماكو محتوى متوفر", "Sin contenido disponible", "Aucun contenu", "Keine Inhalte verfügbar", "Nessun contenuto", "Sem conteúdo disponível", "İçerik yok", "Нет содержимого", "暂无内容", "कोई सामग्री नहीं", "Geen inhoud beschikbaar"),
    "No saved favorites" to listOf("ماكو مفضلة محفوظة", "Sin favoritos guardados", "Aucun favori enregistré", "Keine Favoriten", "Nessun preferito", "Sem favoritos salvos", "Kayıtlı favori yok", "Нет избранного", "暂无收藏", "कोई पसंदीदा नहीं", "Geen favorieten"),
    "days remaining" to listOf("يوم متبقي", "días restantes", "jours restants", "Tage verbleibend", "giorni rimasti", "dias restantes", "gün kaldı", "дней осталось", "天剩余", "दिन बाकी", "dagen over"),
    "min" to listOf("دقيقة", "min", "min", "Min.", "min", "min", "dk", "мин", "分钟", "मिनट", "min"),
    "Select a channel" to listOf("اختار قناة", "Selecciona un canal", "Choisir une chaîne", "Kanal auswählen", "Seleziona canale", "Selecione um canal", "Kanal seçin", "Выберите канал", "选择频道", "चैनल चुनें", "Kies een kanaal"),
    "No guide data available for this channel" to listOf("لا توجد بيانات برامج لهاي القناة", "No hay guía para este canal", "Aucun guide pour cette chaîne", "Keine Programmdaten für diesen Sender", "Nessuna guida per questo canale", "Sem guia para este canal", "Bu kanal için rehber yok", "Нет программы для канала", "此频道无节目数据", "इस चैनल के लिए गाइड नहीं", "Geen gids voor dit kanaal"),
    "More ›" to listOf("المزيد ›", "Más ›", "Plus ›", "Mehr ›", "Altro ›", "Mais ›", "Daha fazla ›", "Ещё ›", "更多 ›", "और ›", "Meer ›"),
    "Playlist Information (after test)" to listOf("معلومات القائمة (بعد الفحص)", "Información de la lista (tras prueba)", "Infos de liste (après test)", "Playlist-Info (nach Test)", "Info playlist (dopo test)", "Informações da lista (após teste)", "Liste bilgisi (test sonrası)", "Сведения о плейлисте (после проверки)", "播放列表信息（测试后）", "प्लेलिस्ट जानकारी (जाँच के बाद)", "Afspeellijstinfo (na test)")
)

/**
 * Holds translations for languages outside languageNames, keyed first by language name and then by
 * English text. They cover a short set of common labels, plus "OK", which the main table has no
 * key for. When the current language is a key here, tr never reaches the main table, and any text
 * missing from the inner map comes back in English. "Brasil" is a different name from "Português"
 * in languageNames, so each name reaches only its own table. Each name must equal the value
 * provided to LocalAppLanguage character for character.
 */
private val extraTranslations: Map<String, Map<String, String>> = mapOf(
    "Brasil" to mapOf("Home" to "Início", "Live" to "Ao vivo", "Live TV" to "TV ao vivo", "Movies" to "Filmes", "Series" to "Séries", "Settings" to "Configurações", "Playlist" to "Lista de reprodução", "Favorite" to "Favorito", "Favorites" to "Favoritos", "History" to "Histórico", "Exit" to "Sair", "Back" to "Voltar", "Play" to "Reproduzir", "All" to "Todos", "Search" to "Pesquisar", "Change Language" to "Alterar idioma", "Cancel" to "Cancelar", "OK" to "OK"),
    "ไทย" to mapOf("Home" to "หน้าหลัก", "Live" to "ทีวีสด", "Live TV" to "ทีวีสด", "Movies" to "ภาพยนตร์", "Series" to "ซีรีส์", "Settings" to "การตั้งค่า", "Playlist" to "รายการเล่น", "Favorite" to "รายการโปรด", "Favorites" to "รายการโปรด", "History" to "ประวัติ", "Exit" to "ออก", "Back" to "กลับ", "Play" to "เล่น", "All" to "ทั้งหมด", "Search" to "ค้นหา", "Change Language" to "เปลี่ยนภาษา", "Cancel" to "ยกเลิก", "OK" to "ตกลง"),
    "Ελληνικά" to mapOf("Home" to "Αρχική", "Live" to "Ζωντανά", "Live TV" to "Ζωντανή TV", "Movies" to "Ταινίες", "Series" to "Σειρές", "Settings" to "Ρυθμίσεις", "Playlist" to "Λίστα αναπαραγωγής", "Favorite" to "Αγαπημένα", "Favorites" to "Αγαπημένα", "History" to "Ιστορικό", "Exit" to "Έξοδος", "Back" to "Πίσω", "Play" to "Αναπαραγωγή", "All" to "Όλα", "Search" to "Αναζήτηση", "Change Language" to "Αλλαγή γλώσσας", "Cancel" to "Ακύρωση", "OK" to "OK"),
    "Slovák" to mapOf("Home" to "Domov", "Live" to "Naživo", "Live TV" to "Živé TV", "Movies" to "Filmy", "Series" to "Seriály", "Settings" to "Nastavenia", "Playlist" to "Zoznam skladieb", "Favorite" to "Obľúbené", "Favorites" to "Obľúbené", "History" to "História", "Exit" to "Ukončiť", "Back" to "Späť", "Play" to "Prehrať", "All" to "Všetko", "Search" to "Hľadať", "Change Language" to "Zmeniť jazyk", "Cancel" to "Zrušiť", "OK" to "OK"),
    "Dansk" to mapOf("Home" to "Hjem", "Live" to "Direkte", "Live TV" to "Direkte tv", "Movies" to "Film", "Series" to "Serier", "Settings" to "Indstillinger", "Playlist" to "Afspilningsliste", "Favorite" to "Favoritter", "Favorites" to "Favoritter", "History" to "Historik", "Exit" to "Afslut", "Back" to "Tilbage", "Play" to "Afspil", "All" to "Alle", "Search" to "Søg", "Change Language" to "Skift sprog", "Cancel" to "Annuller", "OK" to "OK"),
    "Српски" to mapOf("Home" to "Почетна", "Live" to "Уживо", "Live TV" to "ТВ уживо", "Movies" to "Филмови", "Series" to "Серије", "Settings" to "Подешавања", "Playlist" to "Листа", "Favorite" to "Омиљено", "Favorites" to "Омиљено", "History" to "Историја", "Exit" to "Излаз", "Back" to "Назад", "Play" to "Пусти", "All" to "Све", "Search" to "Претрага", "Change Language" to "Промени језик", "Cancel" to "Откажи", "OK" to "У реду"),
    "Polski" to mapOf("Home" to "Strona główna", "Live" to "Na żywo", "Live TV" to "Telewizja na żywo", "Movies" to "Filmy", "Series" to "Seriale", "Settings" to "Ustawienia", "Playlist" to "Lista odtwarzania", "Favorite" to "Ulubione", "Favorites" to "Ulubione", "History" to "Historia", "Exit" to "Wyjdź", "Back" to "Wstecz", "Play" to "Odtwórz", "All" to "Wszystkie", "Search" to "Szukaj", "Change Language" to "Zmień język", "Cancel" to "Anuluj", "OK" to "OK"),
    "Shqiptare" to mapOf("Home" to "Kreu", "Live" to "Drejtpërdrejt", "Live TV" to "TV drejtpërdrejt", "Movies" to "Filma", "Series" to "Seriale", "Settings" to "Cilësimet", "Playlist" to "Lista e luajtjes", "Favorite" to "Të preferuarat", "Favorites" to "Të preferuarat", "History" to "Historiku", "Exit" to "Dil", "Back" to "Kthehu", "Play" to "Luaj", "All" to "Të gjitha", "Search" to "Kërko", "Change Language" to "Ndrysho gjuhën", "Cancel" to "Anulo", "OK" to "OK"),
    "Slovenščina" to mapOf("Home" to "Domov", "Live" to "V živo", "Live TV" to "TV v živo", "Movies" to "Filmi", "Series" to "Serije", "Settings" to "Nastavitve", "Playlist" to "Seznam predvajanja", "Favorite" to "Priljubljene", "Favorites" to "Priljubljene", "History" to "Zgodovina", "Exit" to "Izhod", "Back" to "Nazaj", "Play" to "Predvajaj", "All" to "Vse", "Search" to "Išči", "Change Language" to "Spremeni jezik", "Cancel" to "Prekliči", "OK" to "V redu"),
    "Български" to mapOf("Home" to "Начало", "Live" to "На живо", "Live TV" to "Телевизия на живо", "Movies" to "Филми", "Series" to "Сериали", "Settings" to "Настройки", "Playlist" to "Плейлист", "Favorite" to "Любими", "Favorites" to "Любими", "History" to "История", "Exit" to "Изход", "Back" to "Назад", "Play" to "Пусни", "All" to "Всички", "Search" to "Търсене", "Change Language" to "Смяна на езика", "Cancel" to "Отказ", "OK" to "OK"),
    "Український" to mapOf("Home" to "Головна", "Live" to "Наживо", "Live TV" to "ТБ наживо", "Movies" to "Фільми", "Series" to "Серіали", "Settings" to "Налаштування", "Playlist" to "Список відтворення", "Favorite" to "Обране", "Favorites" to "Обране", "History" to "Історія", "Exit" to "Вихід", "Back" to "Назад", "Play" to "Відтворити", "All" to "Усі", "Search" to "Пошук", "Change Language" to "Змінити мову", "Cancel" to "Скасувати", "OK" to "Гаразд"),
)

@Composable
fun tr(text: String): String {
    // The language is read once here, so every stage below compares against the same value. In
    // each stage a language with no entry makes the nullable chain yield null, and control falls
    // through to the next stage.
    val language = LocalAppLanguage.current

    // Per-language overrides for tutorial labels, keyed by text, then language name.
    val tutorialOverrides = mapOf(
        "Tutorial unavailable" to mapOf(
            "العربية" to "تعذّر تحميل الشرح",
            "Español" to "Tutorial no disponible",
            "Français" to "Tutoriel indisponible",
            "Deutsch" to "Anleitung nicht verfügbar",
            "Türkçe" to "Eğitim kullanılamıyor",
        ),
        "No tutorial uploaded yet" to mapOf(
            "العربية" to "لم يُرفع فيديو شرح بعد",
            "Español" to "Aún no hay tutorial",
            "Français" to "Aucun tutoriel ajouté",
            "Deutsch" to "Noch keine Anleitung hochgeladen",
            "Türkçe" to "Henüz eğitim yüklenmedi",
        ),
        "Manage this playlist on the website" to mapOf(
            "العربية" to "إدارة هذه القائمة من الموقع",
            "Español" to "Gestiona esta lista en el sitio web",
            "Français" to "Gérez cette liste sur le site",
            "Deutsch" to "Diese Liste auf der Website verwalten",
            "Türkçe" to "Bu listeyi web sitesinden yönetin",
        ),
        "Watch tutorial" to mapOf(
            "العربية" to "شاهد الشرح",
            "Español" to "Ver tutorial",
            "Français" to "Voir le tutoriel",
            "Deutsch" to "Anleitung ansehen",
            "Türkçe" to "Eğitimi izle",
        ),
    )
    // The let block makes a non-local return from tr, so a match skips every later stage,
    // including prefix handling. A text that is not a key, or a language the inner map omits (for
    // example "Italiano"), yields null and the call continues. The table is declared inside the
    // function, so each call builds it again. With "Deutsch", tr("Watch tutorial") returns
    // "Anleitung ansehen" here.
    tutorialOverrides[text]?.get(language)?.let { return it }

    // Activation-date / status labels, keyed by language, then text.
    activationDateTranslations[language]?.get(text)?.let { return it }

    // Transfer dialog strings, keyed by language, then text.
    transferTranslations[language]?.get(text)?.let { return it }

    // Leading non-alphanumeric prefix; the whole text when it has no letter or digit.
    val numericPrefixEnd = text.indexOfFirst { it.isLetterOrDigit() }
    // Takes the characters before the first letter or digit. For "★ Favorites" the first letter,
    // 'F', is at index 2, so the prefix is "★ ". Digits count as letter-or-digit, so "3 channels"
    // gives index 0 and an empty prefix; digits are never stripped, and such text only matches as
    // a whole. isLetterOrDigit follows Unicode categories, so text starting with Arabic or Chinese
    // characters also has an empty prefix. When text has no letter or digit, as in "•••" or "",
    // indexOfFirst gives -1 and the whole text becomes the prefix.
    val numericPart = if (numericPrefixEnd >= 0) text.substring(0, numericPrefixEnd) else text
    // Starting the substring at the prefix length gives the rest of the string, or "" when the
    // prefix is the whole text. Leading whitespace is already part of the prefix, so trim in
    // effect removes only trailing whitespace. For example, "  Home  " splits into prefix "  " and
    // cleanText "Home". With "Español" the result is "  Inicio", which keeps the leading spaces
    // but loses the trailing ones.
    val cleanText = text.substring(numericPart.length).trim()

    // Languages outside the 11-language table
    extraTranslations[language]?.let { extra ->
        extra[text]?.let { return it }
        // The stripped text is tried only after the exact text misses, so an entry keyed with its
        // own prefix still wins. The prefix is then put back in front. With "Polski", "★ Movies"
        // misses exactly, then "Movies" hits, giving "★ " + "Filmy" = "★ Filmy". Text with an
        // empty prefix but trailing spaces, such as "Home ", also matches here, and the
        // translation comes back without those spaces.
        extra[cleanText]?.let { return numericPart + it }
        // Returning here keeps every language in extraTranslations away from the eleven-language
        // table, even for strings that table has and the inner map lacks. Such strings show in
        // English. With "Ελληνικά", "Settings" gives "Ρυθμίσεις", but "Reload" comes back as
        // "Reload".
        return text
    }

    // Check original 11-language system
    val index = languageNames.indexOf(language)
    // A language name found in neither languageNames nor extraTranslations ends here with the text
    // unchanged, including the default "English".
    if (index < 0) return text

    // Exact match first, then the text without its prefix
    translations[text]?.getOrNull(index)?.let { return it }
    // Uses the same two-step order as the extra-language branch. With "Español", "+ Add Playlist"
    // is itself a key and returns "+ Añadir lista" from the exact lookup. "> Add Playlist" misses,
    // so its stripped form "Add Playlist" is looked up instead, giving "> " + "Añadir lista". A
    // key whose list has no element at this index also yields null through getOrNull.
    cleanText?.let { translations[it]?.getOrNull(index)?.let { t -> return numericPart + t } }

    // This is reached when the language has a column but neither the exact nor the stripped text
    // gives a string. The text comes back as given, prefix and trailing whitespace intact. For
    // example, "Français" with "OK" returns "OK", because "OK" is a key only in extraTranslations.
    return text
}
