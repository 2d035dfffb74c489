package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.view.accessibility.AccessibilityNodeInfo;

import com.cymevia.player.ActivationTransferKt;
import com.cymevia.player.BoundedApiResponse;
import com.cymevia.player.DeviceMacIdentity;
import com.cymevia.player.DeviceRecoveryState;
import com.cymevia.player.DeviceRegistrationReply;
import com.cymevia.player.ErrorWrapper;
import com.cymevia.player.PlaylistDashboardKt;
import com.cymevia.player.SavedSource;
import com.cymevia.player.StableDeviceIdentity;
import com.cymevia.player.World4KDeviceApi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLSocket;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceRegistrar {

    /**
     * Twenty distinct instances are created; the synchronized methods lock on the instance they
     * are called on, so calls made through different shared instances are not serialized against
     * each other.
     */
    public static final DeviceRegistrar sharedInstance1 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance2 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance3 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance4 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance5 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance6 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance7 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance8 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance9 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance10 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance11 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance12 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance13 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance14 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance15 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance16 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance17 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance18 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance19 = new DeviceRegistrar();

    public static final DeviceRegistrar sharedInstance20 = new DeviceRegistrar();

    /**
     * Mode 0 opens the file as app-private; a missing id comes back as the empty string, never
     * null, so callers can compare or test it without a null check.
     */
    public static String getDeviceId(Context context) {
        String deviceId = context.getSharedPreferences("world4k_panel_device", 0).getString("device_id", "");
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    /**
     * Encrypts with the shared keystore key and returns the Base64 IV and the Base64 ciphertext as
     * a pair, IV first and data second, which is how applyStatusResponse
     * stores them; both halves are needed to decrypt.
     */
    public static kotlin.Pair<String, String> encryptWithKeystore(String text) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one at init; getIV must run after init to
        // read it, and every call produces a different IV for the same key.
        cipher.init(1, getOrCreateKey());
        byte[] iv = cipher.getIV();
        // Flag 2 is Base64.NO_WRAP, so the stored text has no line breaks; readDeviceSecret
        // decodes with the same flag.
        String encodedIv = Base64.encodeToString(iv, 2);
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        byte[] encrypted = cipher.doFinal(bytes);
        return new kotlin.Pair<>(encodedIv, Base64.encodeToString(encrypted, 2));
    }

    /**
     * Loads the platform key store, returns the AES key stored under the fixed alias, and only
     * generates a new one when that alias holds no secret key. The same key encrypts the token and
     * the restore key, so if the key is lost, readDeviceSecret returns null and the device no
     * longer counts as set up.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The key store has to be loaded, here with no parameters, before getKey can be called.
        keyStore.load((KeyStore.LoadStoreParameter) null);
        Key key = keyStore.getKey("world4k_device_token_v1", (char[]) null);
        // Any entry under the alias that is not a SecretKey is treated as absent, which leads to
        // generating a key.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator instance = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is 256-bit AES, limited to GCM without padding to match the cipher strings used
        // here, with purpose flags 3 so it can both encrypt and decrypt.
        instance.init(new KeyGenParameterSpec.Builder("world4k_device_token_v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return instance.generateKey();
    }

    /**
     * Applies a status or registration response in three stages: it rejects unknown statuses, then
     * either restores a recovered installation's playlists and app state or stages newly assigned
     * playlists as a pending transfer, then always rewrites the cached status JSON and any
     * validated MAC, device key and restore key. The commits in the first two stages return early
     * on failure, so the status is never updated over a half-written state.
     */
    public static void applyStatusResponse(Context context, String body) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The body must be a JSON object; a parse failure throws JSONException out to the caller.
        JSONObject response = new JSONObject(body);
        // Only these six status values are accepted; anything else, including a missing status
        // read as the empty string, is refused with IllegalArgumentException and nothing is written.
        if (!SetsKt.setOf(new String[]{"active", "trial", "expired", "blocked", "inactive", "disabled"})
                .contains(response.optString("status"))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        SharedPreferences panelPrefs = context.getSharedPreferences("world4k_panel_device", 0);
        boolean recoveredInstallation = response.optBoolean("recovered_installation");
        // Set only near the end, from a restore_key of acceptable length.
        String restoreKey = null;
        // A recovered installation rebuilds app state from the server's recovery_state; otherwise
        // a response carrying both playlists and content_epoch only stages those playlists for
        // later transfer.
        if (recoveredInstallation) {
            Set stateKeys = DeviceRecoveryState.INSTANCE.getKeys();
            SharedPreferences devicePrefs = context.getSharedPreferences("world4k_panel_device", 0);
            SharedPreferences appPrefs = context.getSharedPreferences("world4k", 0);
            // getLong throws when content_epoch is missing. An epoch older than the stored one is
            // refused, so a stale response cannot roll state back: with 7 stored, 6 is rejected
            // and 7 or more is accepted.
            long contentEpoch = response.getLong("content_epoch");
            if (contentEpoch < devicePrefs.getLong("content_epoch", 0L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String playlistsJson = response.getJSONArray("playlists").toString();
            List assigned = PlaylistDashboardKt.loadSavedSources(playlistsJson);
            // If parseSources drops any entry, the counts differ and the whole recovery is refused
            // rather than restoring a partial playlist list.
            if (assigned.size() != response.getJSONArray("playlists").length()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A missing recovery_state is read as an empty object, so the saved sources default to
            // "[]" and no selection is found.
            JSONObject recoveryState = response.optJSONObject("recovery_state");
            if (recoveryState == null) {
                recoveryState = new JSONObject();
            }
            String savedJson = recoveryState.optString("saved_sources_v2", "[]");
            Iterable saved = PlaylistDashboardKt.loadSavedSources(savedJson);
            // Panel sources keep the id they had before recovery, or get a stable id derived from the panel id
            ArrayList sources = new ArrayList<>();
            for (SavedSource entry : (Iterable<SavedSource>) assigned) {
                String panelId = entry.getPanelId();
                // When the panel id is blank, the entry is added unchanged with its own
                // id.
                if (!StringsKt.isBlank(panelId)) {
                    SavedSource match = null;
                    // The first saved source with an equal panel id supplies the id, so a source
                    // keeps the identity it had before recovery.
                    for (Object candidate : saved) {
                        if (((SavedSource) candidate).getPanelId().equals(panelId)) {
                            match = (SavedSource) candidate;
                            break;
                        }
                    }
                    String id;
                    if (match != null) {
                        id = match.getId();
                    } else {
                        // A name-based UUID from "panel:" plus the panel id always yields the same
                        // UUID for the same panel id, so repeated recoveries agree on it; panel id
                        // "42" always maps to the UUID of the bytes "panel:42".
                        byte[] bytes = "panel:".concat(panelId).getBytes(Charsets.UTF_8);
                        id = UUID.nameUUIDFromBytes(bytes).toString();
                    }
                    // The entry is replaced by a copy that carries the chosen id.
                    entry = entry.copy(entry.getName(), entry.getMode(), entry.getUrl(), id, entry.getLocalText(), entry.getPanelId(), entry.isProtected());
                }
                sources.add(entry);
            }
            ArrayList sourceIds = new ArrayList<>();
            for (Object source : sources) {
                sourceIds.add(((SavedSource) source).getId());
            }
            // Every rebuilt source id, used further down together with the enabled ids.
            Set allIds = CollectionsKt.toSet(sourceIds);
            JSONArray savedSelection = recoveryState.optJSONArray("multi_playlist_ids_v1");
            Set selectedIds;
            // The saved selection is read index by index over the range 0 to length, and each
            // element must be a string or getString throws.
            if (savedSelection != null) {
                IntRange range = RangesKt.until(0, savedSelection.length());
                ArrayList values = new ArrayList<>();
                Iterator iterator = range.iterator();
                while (true) {
                    IntIterator rangeIterator = (IntIterator) iterator;
                    if (!rangeIterator.hasNext()) {
                        break;
                    }
                    values.add(savedSelection.getString(rangeIterator.nextInt()));
                }
                selectedIds = CollectionsKt.toSet(values);
            } else {
                selectedIds = null;
            }
            Set enabledIds;
            if (selectedIds == null) {
                Iterable firstSources = CollectionsKt.take(sources, 1);
                ArrayList firstIds = new ArrayList<>();
                for (SavedSource source : (Iterable<SavedSource>) firstSources) {
                    firstIds.add(source.getId());
                }
                enabledIds = CollectionsKt.toSet(firstIds);
            } else {
                // With a saved selection, a source stays enabled when its own id was selected, or
                // when the assigned source sharing its non-empty panel id was selected under that
                // assigned id. For example, if the assigned entry had id A, the rebuilt source got
                // id S, and the selection holds A, the source with id S stays enabled.
                ArrayList kept = new ArrayList<>();
                for (Object item : sources) {
                    SavedSource source = (SavedSource) item;
                    if (!selectedIds.contains(source.getId())) {
                        SavedSource assignedMatch = null;
                        for (Object candidate : assigned) {
                            SavedSource assignedSource = (SavedSource) candidate;
                            if (!StringsKt.isBlank(assignedSource.getPanelId()) && assignedSource.getPanelId().equals(source.getPanelId())) {
                                assignedMatch = assignedSource;
                                break;
                            }
                        }
                        // With no assigned match this asks whether the set contains null; the set
                        // is built from JSON strings, so such a source is dropped.
                        if (!selectedIds.contains(assignedMatch != null ? assignedMatch.getId() : null)) {
                            continue;
                        }
                    }
                    kept.add(item);
                }
                ArrayList keptIds = new ArrayList<>();
                for (Object item : kept) {
                    keptIds.add(((SavedSource) item).getId());
                }
                enabledIds = CollectionsKt.toSet(keptIds);
            }
            // Every state key is removed first and then only the keys present in recovery_state
            // are written back, so keys missing from the recovery state end up cleared.
            SharedPreferences.Editor editor = appPrefs.edit();
            for (String key : (Set<String>) stateKeys) {
                editor.remove(key);
            }
            for (String key : (Set<String>) stateKeys) {
                // These five keys are skipped here because they are written or removed explicitly
                // below.
                if (!SetsKt.setOf(new String[]{"saved_sources_v2", "multi_playlist_ids_v1", "multi_playlist_enabled_v1",
                        "playlist", "playlist_url"}).contains(key) && recoveryState.has(key)) {
                    // Keys listed in stringSetKeys are stored as string sets read from a JSON
                    // array; every other key is stored as a string.
                    if (DeviceRecoveryState.INSTANCE.getSets().contains(key)) {
                        JSONArray jsonArray = recoveryState.getJSONArray(key);
                        IntRange range = RangesKt.until(0, jsonArray.length());
                        ArrayList values = new ArrayList<>();
                        Iterator iterator = range.iterator();
                        while (true) {
                            IntIterator rangeIterator = (IntIterator) iterator;
                            if (!rangeIterator.hasNext()) {
                                break;
                            }
                            values.add(jsonArray.getString(rangeIterator.nextInt()));
                        }
                        editor.putStringSet(key, CollectionsKt.toSet(values));
                    } else {
                        editor.putString(key, recoveryState.getString(key));
                    }
                }
            }
            // Each rebuilt source is serialized with its id, name, mode, url, local text, panel id
            // and protected flag, as the list stored in saved_sources_v2.
            JSONArray sourcesJson = new JSONArray();
            for (Object item : sources) {
                SavedSource source = (SavedSource) item;
                sourcesJson.put(new JSONObject().put("id", source.getId()).put("name", source.getName()).put("mode", source.getMode())
                        .put("url", source.getUrl()).put("localText", source.getLocalText()).put("panelId", source.getPanelId())
                        .put("protected", source.isProtected()));
            }
            // Multi-playlist mode is on whenever any source exists, and a download is marked
            // pending whenever any source is enabled. recovery_ui_generation goes up by one on
            // each recovery, from 0 to 1 on the first.
            editor.putString("saved_sources_v2", sourcesJson.toString())
                    .putStringSet("multi_playlist_ids_v1", CollectionsKt.intersect(enabledIds, allIds))
                    .putBoolean("multi_playlist_enabled_v1", !sources.isEmpty())
                    .putBoolean("transfer_download_pending", !enabledIds.isEmpty())
                    .putLong("subscription_content_epoch", contentEpoch)
                    .putLong("recovery_ui_generation", appPrefs.getLong("recovery_ui_generation", 0L) + 1L)
                    .remove("playlist")
                    .remove("playlist_url");
            // The old single-playlist keys are restored only when no sources exist and
            // recovery_state_epoch equals the content epoch; a missing recovery_state_epoch reads
            // as -1.
            if (sources.isEmpty() && response.optLong("recovery_state_epoch", -1L) == contentEpoch) {
                if (recoveryState.has("playlist_url")) {
                    editor.putString("playlist_url", recoveryState.getString("playlist_url"));
                }
                if (recoveryState.has("playlist")) {
                    editor.putString("playlist", recoveryState.getString("playlist"));
                }
            }
            // commit is synchronous. If it fails, the panel-device file is left untouched, so the
            // content epoch is not advanced and the same response can be applied again.
            if (!editor.commit()) {
                throw new IllegalStateException("Check failed.");
            }
            // Stores the new scope and epoch, clears every transfer and restore flag and the
            // backup hashes, marks the sources as not ready and the state as dirty, so the next
            // backups start from nothing.
            if (!devicePrefs.edit().putString("local_state_scope", response.getString("content_scope"))
                    .putLong("content_epoch", contentEpoch).remove("recovery_restore_pending").remove("sources_backup_hash")
                    .remove("recovery_state_hash").remove("transfer_sources_pending")
                    .remove("transfer_content_epoch").remove("transfer_replace_sources").remove("transfer_dns_only")
                    .putBoolean("recovery_sources_ready", false).putBoolean("recovery_state_dirty", true).commit()) {
                throw new IllegalStateException("Check failed.");
            }
        } else if (response.has("playlists") && response.has("content_epoch")) {
            long contentEpoch = response.getLong("content_epoch");
            if (contentEpoch < panelPrefs.getLong("content_epoch", 0L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // transfer_dns_only is true exactly when content_reason is "dns", and the staged
            // playlists always replace the existing sources.
            if (!panelPrefs.edit()
                    .putString("transfer_sources_pending", response.getJSONArray("playlists").toString())
                    .putBoolean("transfer_dns_only", Objects.equals(response.optString("content_reason"), "dns"))
                    .putBoolean("transfer_replace_sources", true).putLong("transfer_content_epoch", contentEpoch).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            // The two preference files are synced only after the staging commit succeeded; if the
            // sync fails, the status below is not updated.
            if (!ActivationTransferKt.importTransferredSources(panelPrefs, context.getSharedPreferences("world4k", 0))) {
                throw new IllegalStateException("Check failed.");
            }
        }
        // The previous status is read only to carry activated_at forward when the response lacks
        // it.
        String storedStatus = context.getSharedPreferences("world4k_panel_device", 0).getString("status_json", "{}");
        if (storedStatus == null) {
            storedStatus = "";
        }
        String contentScope = response.optString("content_scope");
        // A scope is kept only if it is exactly 64 lowercase hex characters; any other value is
        // ignored and the stored scope stays as it was.
        if (!Pattern.compile("[0-9a-f]{64}").matcher(contentScope).matches()) {
            contentScope = null;
        }
        if (contentScope != null) {
            panelPrefs.edit().putString("local_state_scope", contentScope).apply();
        }
        // A recovery-bound response clears any recorded recovery setup error, which otherwise
        // makes restoreRecoveryIfReady return false.
        if (response.optBoolean("recovery_bound")) {
            panelPrefs.edit().remove("recovery_setup_error").apply();
        }
        // Stored status JSON that cannot be parsed is treated as an empty object, so activated_at
        // falls back to "".
        Object parsedStatus;
        try {
            parsedStatus = new JSONObject(storedStatus);
        } catch (Throwable e) {
            parsedStatus = new ErrorWrapper(e);
        }
        JSONObject emptyStatus = new JSONObject();
        JSONObject previousStatus = (JSONObject) (parsedStatus instanceof ErrorWrapper ? emptyStatus : parsedStatus);
        String activatedAt;
        if (response.has("activated_at")) {
            activatedAt = response.optString("activated_at");
        } else {
            activatedAt = previousStatus.optString("activated_at");
        }
        JSONObject status = new JSONObject().put("status", response.getString("status"));
        String expires = response.optString("expires");
        // optString renders a JSON null as the text "null", so that text is mapped to an empty
        // value; the same applies to activated_at below.
        if (Objects.equals(expires, "null")) {
            expires = null;
        }
        status = status.put("expires", expires == null ? "" : expires);
        if (Objects.equals(activatedAt, "null")) {
            activatedAt = null;
        }
        status = status.put("activated_at", activatedAt != null ? activatedAt : "");
        status = status.put("recovery_bound", response.optBoolean("recovery_bound"))
                .put("device_recovery_v40", response.optBoolean("device_recovery_v40"));
        // A fresh status clears status_error and stamps status_checked_at with the current time in
        // milliseconds.
        SharedPreferences.Editor editor = context.getSharedPreferences("world4k_panel_device", 0).edit()
                .putString("status_json", status.toString()).remove("status_error")
                .putLong("status_checked_at", System.currentTimeMillis());
        // The MAC is upper-cased and must be six colon-separated hex pairs: "aa:bb:cc:dd:ee:ff" is
        // stored as "AA:BB:CC:DD:EE:FF", and anything else leaves server_mac unchanged.
        String upperCase = response.optString("mac").toUpperCase(Locale.ROOT);
        if (!Pattern.compile("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matcher(upperCase).matches()) {
            upperCase = null;
        }
        if (upperCase != null) {
            editor.putString("server_mac", upperCase);
        }
        String deviceKey = response.optString("device_key");
        int deviceKeyLength = deviceKey.length();
        // Device keys from 6 to 128 characters inclusive are stored; shorter, longer or missing
        // keys are ignored.
        if (6 > deviceKeyLength || deviceKeyLength >= 129) {
            deviceKey = null;
        }
        if (deviceKey != null) {
            editor.putString("server_device_key", deviceKey);
        }
        String restoreKeyValue = response.optString("restore_key");
        int restoreKeyLength = restoreKeyValue.length();
        // Restore keys from 6 to 256 characters are accepted, then encrypted with the keystore key
        // and stored as a separate IV and data pair.
        if (6 <= restoreKeyLength && restoreKeyLength < 257) {
            restoreKey = restoreKeyValue;
        }
        if (restoreKey != null) {
            kotlin.Pair<String, String> encrypted = encryptWithKeystore(restoreKey);
            editor.putString("recovery_iv", encrypted.getFirst()).putString("recovery_data", encrypted.getSecond());
        }
        // These writes use apply and are asynchronous, unlike the commits of the earlier stages.
        editor.apply();
    }

    /**
     * Stores the device id in plain text and the token encrypted under the keystore key with a
     * fresh IV. When the id differs from the stored one, the cached status is cleared first; that
     * clearing happens even if the id or token is then rejected as blank.
     */
    public static void saveCredentials(Context context, String deviceId, String token) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (!getDeviceId(context).equals(StringsKt.trim(deviceId).toString())) {
            context.getSharedPreferences("world4k_panel_device", 0).edit().remove("status_json").remove("status_error").remove("status_checked_at").apply();
        }
        if (StringsKt.isBlank(deviceId) || StringsKt.isBlank(token)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Encrypted the same way as encryptWithKeystore: the IV comes from init, and the
        // ciphertext carries the GCM tag that readDeviceSecret checks.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, getOrCreateKey());
        byte[] bytes = token.getBytes(Charsets.UTF_8);
        byte[] encrypted = cipher.doFinal(bytes);
        // The stored id is the trimmed form of the argument, the same form the comparison above
        // used.
        SharedPreferences.Editor edit = context.getSharedPreferences("world4k_panel_device", 0).edit()
                .putString("device_id", StringsKt.trim(deviceId).toString());
        byte[] iv = cipher.getIV();
        SharedPreferences.Editor withIv = edit.putString("token_iv", Base64.encodeToString(iv, 2));
        withIv.putString("token_data", Base64.encodeToString(encrypted, 2)).apply();
    }

    /**
     * Returns the decrypted device token, or null when the IV or data is missing or when anything
     * fails, such as bad Base64, a replaced key or a failed GCM tag check. Callers treat null as a
     * device that is not set up.
     */
    public static String readDeviceSecret(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("world4k_panel_device", 0);
            String tokenIv = sharedPreferences.getString("token_iv", null);
            if (tokenIv == null) {
                return null;
            }
            String tokenData = sharedPreferences.getString("token_data", null);
            if (tokenData == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 decrypts, and the 128-bit tag length must match the tag produced at
            // encryption or doFinal throws.
            cipher.init(2, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(tokenIv, 2)));
            byte[] decrypted = cipher.doFinal(Base64.decode(tokenData, 2));
            return new String(decrypted, Charsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Default-argument bridge for callDeviceApi: bit 8 drops the online flag, bit 16 the presence stamp
    public static World4KDeviceApi.Result requestDeviceApi(DeviceRegistrar registrar, Context context, String action, Boolean online, String presenceStamp, int defaults) throws IOException {
        // The usual mask 28 sets both bit 8 and bit 16, so online becomes null and the stamp
        // empty; since code is always "", register and callDeviceApi use requestDeviceApi with 28
        // for a plain status call.
        return registrar.callDeviceApi(context, action, "", (defaults & 8) != 0 ? null : online, (defaults & 0x10) != 0 ? "" : presenceStamp);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is ignored and IOException is swallowed; other exceptions still
        // propagate.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean isDeviceSetUp(Context context) {
        // Both a non-blank id and a token that still decrypts are required, so a keystore key that
        // no longer matches makes the device count as not set up.
        return !StringsKt.isBlank(getDeviceId(context)) && readDeviceSecret(context) != null;
    }

    /**
     * Performs a status or playlists request with the given credentials instead of the stored
     * ones; register and callDeviceApi use it to check a device when the regular call reports a
     * recovery setup failure. Any other action returns null, so callers must only pass those two.
     * Every exception becomes an unsuccessful result with an empty body.
     */
    public static World4KDeviceApi.Result verifyDevice(Context context, String action, String deviceId, String token, String installationId) throws IOException {
        String body = null;
        if (!action.equals("status") && !action.equals("playlists")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://device-service.example/device-api/".concat(action)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(16000);
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is returned as a failure with its own
            // body instead of being resent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            SharedPreferences sharedPreferences = context.getSharedPreferences("world4k_panel_device", 0);
            JSONObject request = new JSONObject().put("device_id", deviceId).put("token", token).put("identity_version", 4)
                    .put("content_epoch", sharedPreferences.getLong("content_epoch", 0L));
            String registeredMac = sharedPreferences.getString("native_registration_mac", null);
            // The MAC saved at registration wins, otherwise one is derived from the installation
            // id; the one-time code is computed from the installation id and the current time.
            request = request.put("native_mac", registeredMac == null ? DeviceMacIdentity.INSTANCE.virtualMac(installationId) : registeredMac)
                    .put("otp", PlaylistDashboardKt.rollingOtp(installationId, System.currentTimeMillis()))
                    .put("app_version", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(request.toString().getBytes(Charsets.UTF_8));
            } catch (Throwable e) {
                // On a write failure the stream is closed, the error rethrown, and the outer catch
                // turns it into the "did not finish" result.
                CloseableKt.closeFinally(outputStream, e);
                throw e;
            }
            outputStream.close();
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            // 2xx replies are read from the input stream and all others from the error stream,
            // which may be null.
            if (200 <= responseCode && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null) {
                try {
                    // The body is read with a limit of 3000000.
                    body = BoundedApiResponse.read(inputStream, 3000000);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(inputStream, e);
                    throw e;
                }
                inputStream.close();
            }
            if (body == null) {
                body = "";
            }
            if (200 <= responseCode && responseCode < 300) {
                // A 2xx status reply must pass isCompleteStatus, and a 2xx playlists reply must
                // parse as a JSON array; a parse failure throws and ends in the catch below.
                if (action.equals("status") && !DeviceRegistrationReply.INSTANCE.completeStatus(body)) {
                    return new World4KDeviceApi.Result(false, "Device verification response is incomplete", "");
                }
                if (action.equals("playlists")) {
                    new JSONArray(body);
                }
                return new World4KDeviceApi.Result(true, "Device verified", body);
            }
            // Non-2xx replies keep their body so callers can inspect error fields; for a 503 the
            // message is "Device verification failed (HTTP 503)".
            return new World4KDeviceApi.Result(false, "Device verification failed (HTTP " + responseCode + ")", body);
        } catch (Exception ignored) {
            return new World4KDeviceApi.Result(false, "Device verification did not finish", "");
        } finally {
            // The connection is disconnected on every path, including early returns and
            // exceptions.
            connection.disconnect();
        }
    }

    public World4KDeviceApi.Result register(Context context) {
        // Anything thrown is rethrown unchanged through sneakyThrow, so checked exceptions escape
        // even though register declares none.
        try {
            // Holding the instance lock keeps the pending credentials from being created or
            // consumed by two registrations on this instance at once.
            synchronized (this) {
                SharedPreferences panelPrefs = context.getSharedPreferences("world4k_panel_device", 0);
                SharedPreferences appPrefs = context.getSharedPreferences("world4k", 0);
                // Fails with IllegalStateException before any network work if the preference files
                // cannot be synced.
                if (!ActivationTransferKt.importTransferredSources(panelPrefs, appPrefs)) {
                    throw new IllegalStateException("Check failed.");
                }
                boolean setUp = isDeviceSetUp(context);
                String registeredMac = null;
                if (setUp) {
                    // An already set up device first asks for its status and returns that result
                    // unless the server reports DEVICE_NOT_FOUND.
                    World4KDeviceApi.Result status = requestDeviceApi(this, context, "status", null, null, 28);
                    Object notFoundResult;
                    try {
                        // An unparsable error body counts as "not DEVICE_NOT_FOUND", so the status
                        // result is returned as it is.
                        notFoundResult = Objects.equals(new JSONObject(status.getJson()).optString("error_code"), "DEVICE_NOT_FOUND");
                    } catch (Throwable e) {
                        notFoundResult = new ErrorWrapper(e);
                    }
                    boolean deviceNotFound = (Boolean) (notFoundResult instanceof ErrorWrapper ? Boolean.FALSE : notFoundResult);
                    if (status.getSuccess() || !deviceNotFound) {
                        return status;
                    }
                    // The server no longer knows this device: keep its credentials as pending and register again
                    String deviceId = getDeviceId(context);
                    // Without a decryptable secret there is nothing to carry over, so the failed
                    // status is returned.
                    String secret = readDeviceSecret(context);
                    if (secret == null) {
                        return status;
                    }
                    SharedPreferences prefs = context.getSharedPreferences("world4k_panel_device", 0);
                    String installationId = context.getSharedPreferences("world4k_device", 0).getString("installation_id", null);
                    // The MAC is derived from the installation id when one exists; otherwise
                    // server_mac is read before the clear on the next line erases it.
                    String mac = installationId != null ? DeviceMacIdentity.INSTANCE.virtualMac(installationId) : prefs.getString("server_mac", null);
                    // clear wipes the whole panel-device file, including status, epoch and scope,
                    // and leaves only the old id, secret and MAC as pending values for a new
                    // registration.
                    prefs.edit().clear().putString("pending_device_id", deviceId)
                            .putString("pending_device_secret", secret).putString("pending_registration_mac", mac).commit();
                }
                String installationId = StableDeviceIdentity.INSTANCE.installation(context);
                SharedPreferences sharedPreferences = context.getSharedPreferences("world4k_panel_device", 0);
                // The pending id comes from, in order, an existing pending id, a previously
                // recorded device id, or a new random UUID. It is committed before the request so
                // a retry after a failure sends the same id.
                String pendingId = sharedPreferences.getString("pending_device_id", null);
                if (pendingId == null) {
                    StableDeviceIdentity.Binding record = StableDeviceIdentity.INSTANCE.binding(context);
                    if (record != null) {
                        pendingId = record.getDeviceId();
                    } else {
                        pendingId = UUID.randomUUID().toString();
                    }
                    sharedPreferences.edit().putString("pending_device_id", pendingId).commit();
                }
                String pendingSecret = sharedPreferences.getString("pending_device_secret", null);
                if (pendingSecret == null) {
                    // A new 32-byte random secret is created only when none is pending and, like
                    // the id, is committed before use so retries reuse it.
                    byte[] secretBytes = new byte[32];
                    new SecureRandom().nextBytes(secretBytes);
                    pendingSecret = ArraysKt.joinToString(secretBytes, "", "", "", -1, "...", b -> String.format("%02x", b & 0xff));
                    sharedPreferences.edit().putString("pending_device_secret", pendingSecret).commit();
                }
                HttpURLConnection connection = (HttpURLConnection) new URL("https://device-service.example/device-api/register").openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(16000);
                    connection.setDoOutput(true);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body carries the pending id and secret, the device info from
                    // addDeviceInfo, the pending or derived MAC, and the platform name.
                    JSONObject request = StableDeviceIdentity.INSTANCE.append(context, new JSONObject().put("device_id", pendingId).put("token", pendingSecret));
                    String pendingMac = sharedPreferences.getString("pending_registration_mac", null);
                    request = request.put("mac", pendingMac == null ? DeviceMacIdentity.INSTANCE.virtualMac(installationId) : pendingMac)
                            .put("platform", "android");
                    OutputStream outputStream = connection.getOutputStream();
                    try {
                        outputStream.write(request.toString().getBytes(Charsets.UTF_8));
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(outputStream, e);
                        throw e;
                    }
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    InputStream inputStream;
                    if (200 <= responseCode && responseCode < 300) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    String body;
                    if (inputStream == null) {
                        body = "";
                    } else {
                        try {
                            // Registration replies are read with a lower limit of 10000.
                            body = BoundedApiResponse.read(inputStream, 10000);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(inputStream, e);
                            throw e;
                        }
                        inputStream.close();
                    }
                    if (200 <= responseCode && responseCode < 300) {
                        JSONObject result = new JSONObject(body);
                        // The server may omit device_id or device_token, in which case the pending
                        // values are kept.
                        String newDeviceId = result.optString("device_id", pendingId);
                        String newToken = result.optString("device_token", pendingSecret);
                        Object parsedId;
                        try {
                            parsedId = UUID.fromString(newDeviceId);
                        } catch (Throwable e) {
                            parsedId = new ErrorWrapper(e);
                        }
                        // The id must parse as a UUID and the token must not be blank and be at
                        // most 256 characters; otherwise IllegalArgumentException is thrown and
                        // the catch below returns "Registration unavailable".
                        if (!(parsedId instanceof ErrorWrapper)) {
                            if (!StringsKt.isBlank(newToken) && newToken.length() <= 256) {
                                saveCredentials(context, newDeviceId, newToken);
                                // Only a MAC of six colon-separated hex pairs is kept as the
                                // registration MAC; mixed case is allowed here.
                                String mac = result.optString("mac");
                                Pattern macPattern = Pattern.compile("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}");
                                if (macPattern.matcher(mac).matches()) {
                                    registeredMac = mac;
                                }
                                if (registeredMac != null) {
                                    sharedPreferences.edit().putString("native_registration_mac", registeredMac).apply();
                                }
                                // The restore-pending flag is committed before the response is
                                // applied. While it is set, the backup methods return false and
                                // callDeviceApi sends restore_content true.
                                if (result.optBoolean("recovered") && !sharedPreferences.edit()
                                        .putBoolean("recovery_restore_pending", true).commit()) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                applyStatusResponse(context, body);
                                // The pending values are removed only after credentials were saved
                                // and the response applied, so any earlier failure leaves them for
                                // a retry.
                                sharedPreferences.edit().remove("pending_device_id").remove("pending_device_secret")
                                        .remove("pending_registration_mac").apply();
                                // The caller gets the result of a fresh status call, not the
                                // registration reply.
                                return requestDeviceApi(this, context, "status", null, null, 28);
                            }
                        }
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Object errorResult;
                    try {
                        // The error text is optional; an unparsable body gives an empty message.
                        errorResult = new JSONObject(body).optString("error");
                    } catch (Throwable e) {
                        errorResult = new ErrorWrapper(e);
                    }
                    String errorMessage = (String) (errorResult instanceof ErrorWrapper ? "" : errorResult);
                    World4KDeviceApi.Result verified;
                    // The pending credentials are kept only for a recovery setup failure whose
                    // verifyDevice status call succeeds with a complete status; verified is
                    // assigned only when the first test passes. Otherwise an error with "bad" and
                    // HTTP 409 gives "bad (HTTP 409)", and no error text gives "Registration
                    // failed (HTTP 409)".
                    if (!DeviceRegistrationReply.INSTANCE.optionalSetupFailure(responseCode, body)
                            || !(verified = verifyDevice(context, "status", pendingId, pendingSecret, installationId)).getSuccess()
                            || !DeviceRegistrationReply.INSTANCE.completeStatus(verified.getJson())) {
                        String message = (StringsKt.isBlank(errorMessage) ? "Registration failed" : errorMessage) + " (HTTP "
                                + responseCode + ")";
                        return new World4KDeviceApi.Result(false, message, body);
                    }
                    // Registration is refused but the device already verifies: keep the pending credentials
                    saveCredentials(context, pendingId, pendingSecret);
                    // The verified status body supplies the MAC; getString throws if it is
                    // missing, which ends in the generic failure below after the credentials were
                    // already saved.
                    JSONObject verifiedStatus = new JSONObject(verified.getJson());
                    sharedPreferences.edit()
                            .putString("native_registration_mac", verifiedStatus.getString("mac"))
                            .putString("recovery_setup_error",
                                    "Device recovery setup is unavailable. Activation was verified; keep this installation.")
                            .remove("pending_device_id").remove("pending_device_secret")
                            .remove("pending_registration_mac").commit();
                    applyStatusResponse(context, verified.getJson());
                    return verified;
                } catch (Exception ignored) {
                    return new World4KDeviceApi.Result(false, "Registration unavailable. Check internet and retry.", "");
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only lets the compiler treat this path
            // as ending.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the two backups in order and returns true only if both succeed. It returns false
     * straight away while a recovery setup error is recorded or a restore is pending. Exceptions
     * from either backup count as false, and the sources result is always stored in
     * recovery_sources_ready.
     */
    public synchronized boolean restoreRecoveryIfReady(Context context) {
        boolean ready = false;
        String setupError = context.getSharedPreferences("world4k_panel_device", 0).getString("recovery_setup_error", "");
        if (!StringsKt.isBlank(setupError == null ? "" : setupError)) {
            return false;
        }
        if (context.getSharedPreferences("world4k_panel_device", 0).getBoolean("recovery_restore_pending", false)) {
            return false;
        }
        Object sourcesResult;
        try {
            sourcesResult = backupSourcesSnapshot(context);
        } catch (Throwable e) {
            sourcesResult = new ErrorWrapper(e);
        }
        boolean sourcesReady = (Boolean) (sourcesResult instanceof ErrorWrapper ? Boolean.FALSE : sourcesResult);
        context.getSharedPreferences("world4k_panel_device", 0).edit().putBoolean("recovery_sources_ready", sourcesReady).apply();
        // The state backup runs only after the sources backup reported success.
        if (sourcesReady) {
            Object stateResult;
            try {
                stateResult = backupRecoveryState(context);
            } catch (Throwable e) {
                stateResult = new ErrorWrapper(e);
            }
            if ((Boolean) (stateResult instanceof ErrorWrapper ? Boolean.FALSE : stateResult)) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Uploads the exported app state when it changed, and returns true when the server already
     * holds the current state. It needs a stored scope, a decryptable token and no pending
     * restore. The stored hash combines scope and state hash, so scope "s" with hash "h" is stored
     * as "s:h", and a new scope forces an upload even when the state is unchanged.
     */
    public synchronized boolean backupRecoveryState(Context context) throws IOException, NoSuchAlgorithmException, JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("world4k_panel_device", 0);
        if (sharedPreferences.getBoolean("recovery_restore_pending", false)) {
            return false;
        }
        String stateScope = sharedPreferences.getString("local_state_scope", null);
        if (stateScope == null) {
            return false;
        }
        String deviceId = getDeviceId(context);
        String token = readDeviceSecret(context);
        if (token == null) {
            return false;
        }
        Object exported;
        try {
            exported = DeviceRecoveryState.INSTANCE.snapshot(context.getSharedPreferences("world4k", 0)).toString();
        } catch (Throwable e) {
            exported = new ErrorWrapper(e);
        }
        String stateRaw = (String) (exported instanceof ErrorWrapper ? null : exported);
        if (stateRaw == null) {
            return false;
        }
        byte[] bytes = stateRaw.getBytes(Charsets.UTF_8);
        // The state must be at most 500000 bytes in UTF-8; anything larger is never uploaded.
        if (bytes.length > 500000) {
            return false;
        }
        String stateHash = DeviceRecoveryState.INSTANCE.hash(stateRaw);
        // An unchanged state only clears the dirty flag and reports success without network
        // traffic.
        if (Objects.equals(sharedPreferences.getString("recovery_state_hash", null), stateScope + ":" + stateHash)) {
            sharedPreferences.edit().putBoolean("recovery_state_dirty", false).apply();
            return true;
        }
        JSONObject request = new JSONObject().put("device_id", deviceId).put("token", token).put("identity_version", 4)
                .put("content_epoch", sharedPreferences.getLong("content_epoch", 0L)).put("state_scope", stateScope)
                .put("state_raw", stateRaw).put("state_hash", stateHash);
        // The reply is read with a limit of 8192.
        World4KDeviceApi.Result result = DeviceRecoveryState.INSTANCE.post(context, "state-backup", request, 8192);
        if (result.getSuccess()) {
            Object confirmed;
            try {
                // The upload counts only if the server echoes the same state_hash; an unparsable
                // reply counts as a mismatch.
                confirmed = Objects.equals(new JSONObject(result.getJson()).optString("state_hash"), stateHash);
            } catch (Throwable e) {
                confirmed = new ErrorWrapper(e);
            }
            if ((Boolean) (confirmed instanceof ErrorWrapper ? Boolean.FALSE : confirmed)) {
                Object current;
                try {
                    // The state is exported again after the upload so that changes made while it
                    // was in flight are noticed.
                    current = DeviceRecoveryState.INSTANCE.snapshot(context.getSharedPreferences("world4k", 0)).toString();
                } catch (Throwable e) {
                    current = new ErrorWrapper(e);
                }
                String currentRaw = (String) (current instanceof ErrorWrapper ? null : current);
                // The state stays dirty if it changed while the backup was uploading
                boolean dirty = currentRaw == null || !DeviceRecoveryState.INSTANCE.hash(currentRaw).equals(stateHash)
                        || !Objects.equals(sharedPreferences.getString("local_state_scope", null), stateScope);
                // The hash of what was uploaded is stored even when dirty is true, so the next run
                // sees a different hash and uploads again.
                sharedPreferences.edit().putString("recovery_state_hash", stateScope + ":" + stateHash)
                        .putBoolean("recovery_state_dirty", dirty)
                        .putLong("recovery_state_saved_at", System.currentTimeMillis()).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads the locally added sources, those with an empty panelId, and returns true when the
     * server already holds the current list. It returns false while a transfer or restore is
     * pending, without a token or id, on a non-2xx reply, or on any exception.
     */
    public synchronized boolean backupSourcesSnapshot(Context context) throws IOException, NoSuchAlgorithmException, JSONException {
        boolean saved = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("world4k_panel_device", 0);
        if (sharedPreferences.contains("transfer_sources_pending") || sharedPreferences.getBoolean("recovery_restore_pending", false)) {
            return false;
        }
        String token = readDeviceSecret(context);
        if (token == null) {
            return false;
        }
        String deviceId = getDeviceId(context);
        if (StringsKt.isBlank(deviceId)) {
            return false;
        }
        String savedSources = context.getSharedPreferences("world4k", 0).getString("saved_sources_v2", "[]");
        if (savedSources == null) {
            savedSources = "";
        }
        JSONArray allSources = new JSONArray(savedSources);
        JSONArray localSources = new JSONArray();
        int length = allSources.length();
        // Sources assigned by the panel, those with a panelId, are left out of the snapshot.
        for (int index = 0; index < length; index++) {
            JSONObject source = allSources.getJSONObject(index);
            String panelId = source.optString("panelId");
            if (panelId.length() == 0) {
                localSources.put(source);
            }
        }
        String snapshot = localSources.toString();
        // An empty list with no earlier backup succeeds without an upload; once a hash exists, an
        // empty list is still uploaded so that the stored hash moves to it.
        if (snapshot.equals("[]") && !sharedPreferences.contains("sources_backup_hash")) {
            return true;
        }
        // The serialized list is limited to 1500000 characters.
        if (snapshot.length() > 1500000) {
            return false;
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        Charset charset = Charsets.UTF_8;
        byte[] bytes = snapshot.getBytes(charset);
        byte[] digest = messageDigest.digest(bytes);
        // The SHA-256 digest of the UTF-8 snapshot, converted to lowercase hex, identifies the
        // snapshot; a match with the stored hash skips the upload.
        String snapshotHash = ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> String.format("%02x", b & 0xff));
        if (Objects.equals(sharedPreferences.getString("sources_backup_hash", null), snapshotHash)) {
            return true;
        }
        String url = new StringBuilder().append("https://device-service.example")
                .append("/device-api/sources-backup").toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(16000);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            JSONObject request = new JSONObject().put("schema_version", 1).put("identity_version", 4)
                    .put("content_epoch", sharedPreferences.getLong("content_epoch", 0L))
                    .put("device_id", deviceId).put("token", token).put("snapshot_hash", snapshotHash)
                    .put("playlists", new JSONArray(snapshot));
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(request.toString().getBytes(charset));
            } catch (Throwable e) {
                CloseableKt.closeFinally(outputStream, e);
                throw e;
            }
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // A non-2xx reply returns false before the body is read.
            if (200 > responseCode || responseCode >= 300) {
                return false;
            }
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
            JSONObject response;
            try {
                // The reply is read in chunks of up to 1024 characters.
                char[] chunk = new char[1024];
                StringBuilder builder = new StringBuilder();
                while (true) {
                    int read = reader.read(chunk);
                    if (read < 0) {
                        break;
                    }
                    // The reply may not exceed 8192 characters: after 8000 characters, a further
                    // read of 300 throws and the method returns false.
                    if (builder.length() + read > 8192) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    builder.append(chunk, 0, read);
                }
                response = new JSONObject(builder.toString());
            } catch (Throwable e) {
                CloseableKt.closeFinally(reader, e);
                throw e;
            }
            reader.close();
            // The hash is stored only when the server reports success and echoes the same
            // snapshot_hash, and the result is whether that commit succeeded.
            if (response.optBoolean("success") && Objects.equals(response.optString("snapshot_hash"), snapshotHash)) {
                saved = sharedPreferences.edit().putString("sources_backup_hash", snapshotHash).commit();
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            connection.disconnect();
        }
        return saved;
    }

    /**
     * Sends one of five device actions with the stored credentials and turns the reply into an
     * World4KDeviceApi.Result. Status and heartbeat replies are applied with applyStatusResponse; redeem is
     * followed by a fresh status call. A recovery setup failure for status or playlists is retried
     * through verifyDevice, and every exception becomes a generic connection failure.
     */
    public synchronized World4KDeviceApi.Result callDeviceApi(Context context, String action, String code, Boolean online, String presenceStamp) throws IOException {
        if (!SetsKt.setOf(new String[]{"status", "redeem", "playlists", "heartbeat", "reseller-transfer-code"}).contains(action)) {
            return new World4KDeviceApi.Result(false, "Unsupported action", "");
        }
        String deviceId = getDeviceId(context);
        String token = readDeviceSecret(context);
        // The token check runs before the id check, so a device with neither gets the setup
        // message.
        if (token == null) {
            return new World4KDeviceApi.Result(false, "Set up this device in Admin first", "");
        }
        if (StringsKt.isBlank(deviceId)) {
            return new World4KDeviceApi.Result(false, "Device ID missing", "");
        }
        String url = "https://device-service.example/device-api/".concat(action);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(16000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Redirects are not followed, so a 3xx reply ends in the fixed redirect message below.
            connection.setInstanceFollowRedirects(false);
            String installationId = context.getSharedPreferences("world4k_device", 0).getString("installation_id", "");
            if (installationId == null) {
                installationId = "";
            }
            // The body carries the restore-pending flag as restore_content and the stored content
            // epoch, so the server sees whether a recovery restore is outstanding.
            JSONObject request = StableDeviceIdentity.INSTANCE.append(context, new JSONObject().put("device_id", deviceId).put("token", token))
                    .put("identity_version", 4)
                    .put("restore_content", context.getSharedPreferences("world4k_panel_device", 0)
                            .getBoolean("recovery_restore_pending", false))
                    .put("content_epoch", context.getSharedPreferences("world4k_panel_device", 0)
                            .getLong("content_epoch", 0L));
            String registeredMac = context.getSharedPreferences("world4k_panel_device", 0)
                    .getString("native_registration_mac", null);
            request = request.put("native_mac", registeredMac == null ? DeviceMacIdentity.INSTANCE.virtualMac(installationId) : registeredMac)
                    .put("otp", PlaylistDashboardKt.rollingOtp(installationId, System.currentTimeMillis()))
                    .put("app_version", String.valueOf(context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode));
            // The scope is sent only when one is stored.
            String stateScope = context.getSharedPreferences("world4k_panel_device", 0)
                    .getString("local_state_scope", null);
            if (stateScope != null) {
                request.put("state_scope", stateScope);
            }
            if (action.equals("redeem")) {
                request.put("code", StringsKt.trim(code).toString());
            }
            // online and presence_stamp are added only for heartbeat and only when online is not
            // null, so requestDeviceApi with bit 8 set sends neither.
            if (action.equals("heartbeat") && online != null) {
                request.put("online", online.booleanValue()).put("presence_stamp", presenceStamp);
            }
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(request.toString().getBytes(Charsets.UTF_8));
            } catch (Throwable e) {
                CloseableKt.closeFinally(outputStream, e);
                throw e;
            }
            outputStream.close();
            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            if (200 <= responseCode && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            String body;
            if (inputStream == null) {
                body = "";
            } else {
                try {
                    // Replies are read with a limit of 3000000, as in verifyDevice.
                    body = BoundedApiResponse.read(inputStream, 3000000);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(inputStream, e);
                    throw e;
                }
                inputStream.close();
            }
            if (200 <= responseCode && responseCode < 300) {
                // A reseller transfer code reply is returned raw with message "OK" and is not
                // applied as a status.
                if (action.equals("reseller-transfer-code")) {
                    return new World4KDeviceApi.Result(true, "OK", body);
                }
                if (action.equals("redeem")) {
                    return requestDeviceApi(this, context, "status", null, null, 28);
                }
                // A playlists reply must be a JSON array; with three entries the message is
                // "Assigned playlists: 3", and a parse failure ends in the generic failure.
                if (action.equals("playlists")) {
                    String message = "Assigned playlists: " + new JSONArray(body).length();
                    return new World4KDeviceApi.Result(true, message, body);
                }
                // Status and heartbeat replies update the cached status; an "active" reply
                // expiring on a given day yields "Status: active • Expires: " followed by that
                // text, and a missing field shows "not set".
                JSONObject result = new JSONObject(body);
                applyStatusResponse(context, body);
                String message = action.equals("redeem")
                        ? "Activated until " + result.optString("expires", "unknown")
                        : "Status: " + result.optString("status", "unknown")
                        + " \u2022 Expires: " + result.optString("expires", "not set");
                return new World4KDeviceApi.Result(true, message, body);
            }
            // 401 and 404 drop the cached status so a stale status is not shown for a device the
            // server rejects.
            if (responseCode == 401 || responseCode == 404) {
                context.getSharedPreferences("world4k_panel_device", 0).edit().remove("status_json").apply();
            }
            if (300 <= responseCode && responseCode < 400) {
                return new World4KDeviceApi.Result(false, "Device API redirected. Verify the separate device Worker is deployed without admin Access.",
                        "");
            }
            Object errorResult;
            try {
                errorResult = new JSONObject(body).optString("error");
            } catch (Throwable e) {
                errorResult = new ErrorWrapper(e);
            }
            String errorMessage = (String) (errorResult instanceof ErrorWrapper ? "" : errorResult);
            // For status or playlists, a recovery setup failure is checked again through
            // verifyDevice. On success a recovery setup error is recorded, which stops
            // restoreRecoveryIfReady, and a status body is applied before the verified result is
            // returned.
            if (SetsKt.setOf(new String[]{"status", "playlists"}).contains(action)
                    && DeviceRegistrationReply.INSTANCE.optionalSetupFailure(responseCode, body)) {
                World4KDeviceApi.Result verified = verifyDevice(context, action, deviceId, token, installationId);
                if (verified.getSuccess()) {
                    context.getSharedPreferences("world4k_panel_device", 0).edit()
                            .putString("recovery_setup_error",
                                    "Device recovery setup is unavailable. Activation was verified; keep this installation.")
                            .apply();
                    if (action.equals("status")) {
                        applyStatusResponse(context, verified.getJson());
                    }
                    return verified;
                }
            }
            // An error text from the body is shown with its code, "expired" with 403 giving
            // "expired (HTTP 403)"; without one the message is just "HTTP 403".
            String message = !StringsKt.isBlank(errorMessage) ? errorMessage + " (HTTP " + responseCode + ")"
                    : "HTTP " + responseCode;
            return new World4KDeviceApi.Result(false, message, body);
        } catch (Exception ignored) {
            return new World4KDeviceApi.Result(false, "Connection failed. Check internet and device credentials.", "");
        } finally {
            connection.disconnect();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is rethrown as it is, checked or
        // not; at a call such as throw sneakyThrow(thrown) the compiler infers an unchecked T, so
        // no throws clause is required.
        throw (T) thrown;
    }
}
