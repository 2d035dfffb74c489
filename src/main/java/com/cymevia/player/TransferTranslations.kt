package com.cymevia.player

// UI strings for the Transfer screen, keyed by language name
val transferTranslations: Map<String, Map<String, String>> = mapOf(
    "العربية" to mapOf(
        "Transfer your old app activation to this app" to "انقل تفعيل تطبيقك القديم إلى التطبيق الحالي",
        "Restore Key" to "مفتاح الاستعادة",
        "Transfer activation" to "نقل التفعيل",
        "Transferring activation…" to "جاري نقل التفعيل…",
        "Activation transferred successfully" to "تم نقل التفعيل بنجاح",
        "Transfer service is not available yet" to "خدمة نقل التفعيل غير متاحة حالياً",
        "Unable to transfer. Check the Restore Key and try again" to "تعذر النقل. تأكد من مفتاح الاستعادة وحاول مرة أخرى"
    ),
    "Español" to mapOf(
        "Transfer your old app activation to this app" to "Transfiere la activación de tu app anterior a esta app",
        "Restore Key" to "Clave de recuperación",
        "Transfer activation" to "Transferir activación",
        "Transferring activation…" to "Transfiriendo activación…",
        "Activation transferred successfully" to "Activación transferida correctamente",
        "Transfer service is not available yet" to "El servicio de transferencia aún no está disponible",
        "Unable to transfer. Check the Restore Key and try again" to "No se pudo transferir. Revisa la clave de recuperación e inténtalo de nuevo"
    ),
    "Français" to mapOf(
        "Transfer your old app activation to this app" to "Transférez l’activation de votre ancienne application vers celle-ci",
        "Restore Key" to "Clé de restauration",
        "Transfer activation" to "Transférer l’activation",
        "Transferring activation…" to "Transfert de l’activation…",
        "Activation transferred successfully" to "Activation transférée avec succès",
        "Transfer service is not available yet" to "Le service de transfert n’est pas encore disponible",
        "Unable to transfer. Check the Restore Key and try again" to "Transfert impossible. Vérifiez la clé de restauration et réessayez"
    ),
    "Deutsch" to mapOf(
        "Transfer your old app activation to this app" to "Übertrage die Aktivierung deiner alten App auf diese App",
        "Restore Key" to "Wiederherstellungsschlüssel",
        "Transfer activation" to "Aktivierung übertragen",
        "Transferring activation…" to "Aktivierung wird übertragen…",
        "Activation transferred successfully" to "Aktivierung erfolgreich übertragen",
        "Transfer service is not available yet" to "Der Übertragungsdienst ist noch nicht verfügbar",
        "Unable to transfer. Check the Restore Key and try again" to "Übertragung fehlgeschlagen. Prüfe den Wiederherstellungsschlüssel und versuche es erneut"
    ),
    "Italiano" to mapOf(
        "Transfer your old app activation to this app" to "Trasferisci l’attivazione della vecchia app a questa app",
        "Restore Key" to "Chiave di ripristino",
        "Transfer activation" to "Trasferisci attivazione",
        "Transferring activation…" to "Trasferimento attivazione…",
        "Activation transferred successfully" to "Attivazione trasferita con successo",
        "Transfer service is not available yet" to "Il servizio di trasferimento non è ancora disponibile",
        "Unable to transfer. Check the Restore Key and try again" to "Trasferimento non riuscito. Verifica la chiave di ripristino e riprova"
    ),
    "Português" to mapOf(
        "Transfer your old app activation to this app" to "Transfira a ativação da aplicação antiga para esta aplicação",
        "Restore Key" to "Chave de recuperação",
        "Transfer activation" to "Transferir ativação",
        "Transferring activation…" to "A transferir ativação…",
        "Activation transferred successfully" to "Ativação transferida com sucesso",
        "Transfer service is not available yet" to "O serviço de transferência ainda não está disponível",
        "Unable to transfer. Check the Restore Key and try again" to "Não foi possível transferir. Verifique a chave de recuperação e tente novamente"
    ),
    "Türkçe" to mapOf(
        "Transfer your old app activation to this app" to "Eski uygulamanızın etkinleştirmesini bu uygulamaya aktarın",
        "Restore Key" to "Kurtarma anahtarı",
        "Transfer activation" to "Etkinleştirmeyi aktar",
        "Transferring activation…" to "Etkinleştirme aktarılıyor…",
        "Activation transferred successfully" to "Etkinleştirme başarıyla aktarıldı",
        "Transfer service is not available yet" to "Aktarım hizmeti henüz kullanılamıyor",
        "Unable to transfer. Check the Restore Key and try again" to "Aktarım başarısız. Kurtarma anahtarını kontrol edip tekrar deneyin"
    ),
    "Русский" to mapOf(
        "Transfer your old app activation to this app" to "Перенесите активацию старого приложения в это приложение",
        "Restore Key" to "Ключ восстановления",
        "Transfer activation" to "Перенести активацию",
        "Transferring activation…" to "Перенос активации…",
        "Activation transferred successfully" to "Активация успешно перенесена",
        "Transfer service is not available yet" to "Служба переноса пока недоступна",
        "Unable to transfer. Check the Restore Key and try again" to "Не удалось перенести. Проверьте ключ восстановления и повторите попытку"
    ),
    "中文" to mapOf(
        "Transfer your old app activation to this app" to "将旧应用的激活转移到当前应用",
        "Restore Key" to "恢复密钥",
        "Transfer activation" to "转移激活",
        "Transferring activation…" to "正在转移激活…",
        "Activation transferred successfully" to "激活已成功转移",
        "Transfer service is not available yet" to "转移服务暂不可用",
        "Unable to transfer. Check the Restore Key and try again" to "无法转移。请检查恢复密钥后重试"
    ),
    "हिन्दी" to mapOf(
        "Transfer your old app activation to this app" to "अपने पुराने ऐप का सक्रियण इस ऐप में स्थानांतरित करें",
        "Restore Key" to "रिकवरी कुंजी",
        "Transfer activation" to "सक्रियण स्थानांतरित करें",
        "Transferring activation…" to "सक्रियण स्थानांतरित हो रहा है…",
        "Activation transferred successfully" to "सक्रियण सफलतापूर्वक स्थानांतरित हुआ",
        "Transfer service is not available yet" to "स्थानांतरण सेवा अभी उपलब्ध नहीं है",
        "Unable to transfer. Check the Restore Key and try again" to "स्थानांतरण नहीं हो सका। रिकवरी कुंजी जाँचें और फिर कोशिश करें"
    ),
    "Nederlands" to mapOf(
        "Transfer your old app activation to this app" to "Zet de activering van je oude app over naar deze app",
        "Restore Key" to "Herstelsleutel",
        "Transfer activation" to "Activering overzetten",
        "Transferring activation…" to "Activering overzetten…",
        "Activation transferred successfully" to "Activering succesvol overgezet",
        "Transfer service is not available yet" to "De overdrachtsservice is nog niet beschikbaar",
        "Unable to transfer. Check the Restore Key and try again" to "Overzetten mislukt. Controleer de herstelsleutel en probeer opnieuw"
    ),
    "ไทย" to mapOf(
        "Transfer your old app activation to this app" to "โอนการเปิดใช้งานจากแอปเดิมมายังแอปนี้",
        "Restore Key" to "คีย์กู้คืน",
        "Transfer activation" to "โอนการเปิดใช้งาน",
        "Transferring activation…" to "กำลังโอนการเปิดใช้งาน…",
        "Activation transferred successfully" to "โอนการเปิดใช้งานสำเร็จ",
        "Transfer service is not available yet" to "บริการโอนยังไม่พร้อมใช้งาน",
        "Unable to transfer. Check the Restore Key and try again" to "โอนไม่สำเร็จ โปรดตรวจสอบคีย์กู้คืนแล้วลองอีกครั้ง"
    ),
    "Ελληνικά" to mapOf(
        "Transfer your old app activation to this app" to "Μεταφέρετε την ενεργοποίηση της παλιάς εφαρμογής σε αυτήν",
        "Restore Key" to "Κλειδί επαναφοράς",
        "Transfer activation" to "Μεταφορά ενεργοποίησης",
        "Transferring activation…" to "Μεταφορά ενεργοποίησης…",
        "Activation transferred successfully" to "Η ενεργοποίηση μεταφέρθηκε επιτυχώς",
        "Transfer service is not available yet" to "Η υπηρεσία μεταφοράς δεν είναι ακόμη διαθέσιμη",
        "Unable to transfer. Check the Restore Key and try again" to "Η μεταφορά απέτυχε. Ελέγξτε το κλειδί επαναφοράς και δοκιμάστε ξανά"
    ),
    "Slovák" to mapOf(
        "Transfer your old app activation to this app" to "Preneste aktiváciu starej aplikácie do tejto aplikácie",
        "Restore Key" to "Kľúč obnovenia",
        "Transfer activation" to "Preniesť aktiváciu",
        "Transferring activation…" to "Prenáša sa aktivácia…",
        "Activation transferred successfully" to "Aktivácia bola úspešne prenesená",
        "Transfer service is not available yet" to "Služba prenosu zatiaľ nie je dostupná",
        "Unable to transfer. Check the Restore Key and try again" to "Prenos zlyhal. Skontrolujte kľúč obnovenia a skúste znova"
    ),
    "Dansk" to mapOf(
        "Transfer your old app activation to this app" to "Overfør aktiveringen fra din gamle app til denne app",
        "Restore Key" to "Gendannelsesnøgle",
        "Transfer activation" to "Overfør aktivering",
        "Transferring activation…" to "Overfører aktivering…",
        "Activation transferred successfully" to "Aktiveringen blev overført",
        "Transfer service is not available yet" to "Overførselstjenesten er endnu ikke tilgængelig",
        "Unable to transfer. Check the Restore Key and try again" to "Overførsel mislykkedes. Kontrollér gendannelsesnøglen og prøv igen"
    ),
    "Српски" to mapOf(
        "Transfer your old app activation to this app" to "Пренесите активацију старе апликације у ову апликацију",
        "Restore Key" to "Кључ за опоравак",
        "Transfer activation" to "Пренеси активацију",
        "Transferring activation…" to "Пренос активације…",
        "Activation transferred successfully" to "Активација је успешно пренета",
        "Transfer service is not available yet" to "Услуга преноса још није доступна",
        "Unable to transfer. Check the Restore Key and try again" to "Пренос није успео. Проверите кључ за опоравак и покушајте поново"
    ),
    "Polski" to mapOf(
        "Transfer your old app activation to this app" to "Przenieś aktywację starej aplikacji do tej aplikacji",
        "Restore Key" to "Klucz odzyskiwania",
        "Transfer activation" to "Przenieś aktywację",
        "Transferring activation…" to "Przenoszenie aktywacji…",
        "Activation transferred successfully" to "Aktywacja została przeniesiona",
        "Transfer service is not available yet" to "Usługa przenoszenia nie jest jeszcze dostępna",
        "Unable to transfer. Check the Restore Key and try again" to "Przenoszenie nie powiodło się. Sprawdź klucz odzyskiwania i spróbuj ponownie"
    ),
    "Shqiptare" to mapOf(
        "Transfer your old app activation to this app" to "Transfero aktivizimin e aplikacionit të vjetër në këtë aplikacion",
        "Restore Key" to "Çelësi i rikuperimit",
        "Transfer activation" to "Transfero aktivizimin",
        "Transferring activation…" to "Duke transferuar aktivizimin…",
        "Activation transferred successfully" to "Aktivizimi u transferua me sukses",
        "Transfer service is not available yet" to "Shërbimi i transferimit nuk është ende i disponueshëm",
        "Unable to transfer. Check the Restore Key and try again" to "Transferimi dështoi. Kontrollo çelësin e rikuperimit dhe provo përsëri"
    ),
    "Slovenščina" to mapOf(
        "Transfer your old app activation to this app" to "Prenesite aktivacijo stare aplikacije v to aplikacijo",
        "Restore Key" to "Obnovitveni ključ",
        "Transfer activation" to "Prenesi aktivacijo",
        "Transferring activation…" to "Prenašanje aktivacije…",
        "Activation transferred successfully" to "Aktivacija je bila uspešno prenesena",
        "Transfer service is not available yet" to "Storitev prenosa še ni na voljo",
        "Unable to transfer. Check the Restore Key and try again" to "Prenos ni uspel. Preverite obnovitveni ključ in poskusite znova"
    ),
    "Български" to mapOf(
        "Transfer your old app activation to this app" to "Прехвърлете активацията от старото приложение в това",
        "Restore Key" to "Ключ за възстановяване",
        "Transfer activation" to "Прехвърли активацията",
        "Transferring activation…" to "Прехвърляне на активацията…",
        "Activation transferred successfully" to "Активацията е прехвърлена успешно",
        "Transfer service is not available yet" to "Услугата за прехвърляне все още не е налична",
        "Unable to transfer. Check the Restore Key and try again" to "Прехвърлянето е неуспешно. Проверете ключа за възстановяване и опитайте отново"
    ),
    "Український" to mapOf(
        "Transfer your old app activation to this app" to "Перенесіть активацію старого застосунку в цей застосунок",
        "Restore Key" to "Ключ відновлення",
        "Transfer activation" to "Перенести активацію",
        "Transferring activation…" to "Перенесення активації…",
        "Activation transferred successfully" to "Активацію успішно перенесено",
        "Transfer service is not available yet" to "Служба перенесення поки недоступна",
        "Unable to transfer. Check the Restore Key and try again" to "Не вдалося перенести. Перевірте ключ відновлення та спробуйте ще раз"
    ),
    "Brasil" to mapOf(
        "Transfer your old app activation to this app" to "Transfira a ativação do aplicativo antigo para este aplicativo",
        "Restore Key" to "Chave de recuperação",
        "Transfer activation" to "Transferir ativação",
        "Transferring activation…" to "Transferindo ativação…",
        "Activation transferred successfully" to "Ativação transferida com sucesso",
        "Transfer service is not available yet" to "O serviço de transferência ainda não está disponível",
        "Unable to transfer. Check the Restore Key and try again" to "Não foi possível transferir. Confira a chave de recuperação e tente novamente"
    ),
    "English" to mapOf(
        "Transfer your old app activation to this app" to "Transfer your old app activation to this app",
        "Restore Key" to "Restore Key",
        "Transfer activation" to "Transfer activation",
        "Transferring activation…" to "Transferring activation…",
        "Activation transferred successfully" to "Activation transferred successfully",
        "Transfer service is not available yet" to "Transfer service is not available yet",
        "Unable to transfer. Check the Restore Key and try again" to "Unable to transfer. Check the Restore Key and try again"
    )
)
