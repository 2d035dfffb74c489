/*
 * Static helpers of many unrelated kinds share this class: validating a subscription reply,
 * installing an app profile from assets, serializing samples as a radix tree, checking HTTP header
 * text, decoding a framed header guarded by a CRC-8, moving playlist sources between two
 * preference stores, and decoding rotated bitmaps. A compact hash table is spread over
 * removeEntry, readEntry, writeEntry, maskedMerge and newPowerOfTwoArray, which must agree on the
 * byte, short or int table type and on how hash bits and chain links are packed. Coroutine context
 * state passes from getInitial and asCounter to restoreState through the NO_THREAD_ELEMENTS
 * sentinel and IntegerResult. installProfile and writeLastUpdateTime share a timestamp file in the
 * files directory that decides whether a later run skips installation. Failed checks are reported
 * through Log2, and methods whose body can throw checked exceptions rethrow them unchecked via
 * rethrowUnchecked.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The class declares one abstract method, select; every other member is static and needs no
 * instance.
 */
public abstract class CommonUtilsInternals {
    public static final ParserState PARSER_STATE = new ParserState();

    /**
     * Marker objects: each is a separate instance, so code can tell them apart by reference
     * comparison alone.
     */
    public static final CompletionState COMPLETING_ALREADY = new CompletionState("COMPLETING_ALREADY", 5);

    public static final CompletionState COMPLETING_WAITING_CHILDREN = new CompletionState("COMPLETING_WAITING_CHILDREN", 5);

    public static final CompletionState COMPLETING_RETRY = new CompletionState("COMPLETING_RETRY", 5);

    public static final CompletionState TOO_LATE_TO_CANCEL = new CompletionState("TOO_LATE_TO_CANCEL", 5);

    public static final CompletionState SEALED = new CompletionState("SEALED", 5);

    public static final BooleanFlag FALSE_FLAG = new BooleanFlag(false);

    public static final BooleanFlag TRUE_FLAG = new BooleanFlag(true);

    public static final SizedPool POOL = new SizedPool(23);

    /**
     * asCounter returns this marker for a context with no elements, and restoreState checks for it
     * by reference and then does nothing.
     */
    public static final CompletionState NO_THREAD_ELEMENTS = new CompletionState("NO_THREAD_ELEMENTS", 5);

    /**
     * Accepts a subscription reply only when every check below passes, and builds SubscriptionInfo
     * from it. Each failed check is reported through Log2.require, and the return null after it
     * ends the method if that call comes back. A missing key or wrong type throws JSONException
     * from the get calls, a malformed playlist id throws from UUID.fromString, and a bad URL
     * throws MalformedURLException; all of these reach the caller.
     */
    public static final SubscriptionInfo parseSubscriptionResponse(String json, String requestId, String deviceId) throws MalformedURLException, JSONException {
        JSONObject object = new JSONObject(json);
        // Only schema version 2 with success true is read; any other version is rejected rather
        // than read loosely.
        if (!(object.getInt("schema_version") == 2 && object.getBoolean("success"))) {
            Log2.require("Failed requirement.");
            return null;
        }
        // The reply must echo the exact request id and device id the caller passed in, which ties
        // it to this one request.
        if (!(NullSafe.areEqual(object.getString("request_id"), requestId) && NullSafe.areEqual(object.getString("device_id"), deviceId))) {
            Log2.require("Failed requirement.");
            return null;
        }
        if (!object.getBoolean("old_subscription_removed")) {
            Log2.require("Failed requirement.");
            return null;
        }
        // content_epoch must be positive; it is read again at the end for the returned object.
        if (object.getLong("content_epoch") <= 0L) {
            Log2.require("Failed requirement.");
            return null;
        }
        // Upper-casing before the match lets lower-case hex pass, and the upper-case form is what
        // gets stored, e.g. "0a:1b:2c:3d:4e:5f" is kept as "0A:1B:2C:3D:4E:5F".
        String mac = object.getString("mac").toUpperCase(Locale.ROOT);
        if (!Pattern.compile("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matcher(mac).matches()) {
            Log2.require("Failed requirement.");
            return null;
        }
        String deviceKey = object.getString("device_key");
        String restoreKey = object.getString("restore_key");
        // Bounds are inclusive: the device key needs 6 to 128 characters and the restore key 6 to
        // 256, so a 5-character key fails either check.
        int deviceKeyLength = deviceKey.length();
        if (deviceKeyLength < 6 || deviceKeyLength > 128) {
            Log2.require("Failed requirement.");
            return null;
        }
        int restoreKeyLength = restoreKey.length();
        if (restoreKeyLength < 6 || restoreKeyLength > 256) {
            Log2.require("Failed requirement.");
            return null;
        }
        String status = object.getString("status");
        String expires = object.getString("expires");
        // Status must be exactly one of three lower-case words; "Active" fails.
        if (!CollectionUtil.asList(new String[]{"active", "trial", "expired"}).contains(status)) {
            Log2.require("Failed requirement.");
            return null;
        }
        if (!StringUtils.contains(expires, "T", false)) {
            Log2.require("Failed requirement.");
            return null;
        }
        // Both patterns are matched against the trimmed text; the date-time form needs a zone,
        // either Z or an offset, e.g. "2030-01-15T08:30:00Z" or "2030-01-15T08:30:00.5+02:00".
        String expiresText = StringUtils.trim(expires).toString();
        boolean dateOnly = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(expiresText).matches();
        boolean dateTime = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})")
                .matcher(expiresText).matches();
        Long expiresAt;
        if (dateOnly || dateTime) {
            // rewrite the fractional seconds of every match before parsing
            Pattern fractionPattern = Pattern.compile("\\.(\\d{1,9})");
            // The text put in place of each fractional-seconds match comes from this
            // IndexedFunction; the loop below only splices it between the unchanged stretches.
            IndexedFunction transform = new IndexedFunction(1);
            Matcher matcher = fractionPattern.matcher(expiresText);
            RegexMatch match = matcher.find(0) ? new RegexMatch(matcher, expiresText) : null;
            String normalized;
            if (match != null) {
                int length = expiresText.length();
                StringBuilder builder = new StringBuilder(length);
                int position = 0;
                do {
                    Matcher current = match.matcher;
                    // RangeUtil.until(start, end).first is the match start, so the text from
                    // position up to the match is copied before its replacement.
                    builder.append(expiresText, position, RangeUtil.until(current.start(), current.end()).first);
                    builder.append((CharSequence) transform.apply(match));
                    // position moves to the character after the match's last one, so the next copy
                    // starts right behind it.
                    position = RangeUtil.until(current.start(), current.end()).last + 1;
                    String input = match.input;
                    // An empty match would be found again at the same place; stepping one
                    // character further keeps the search moving forward.
                    int next = current.end() + (current.end() == current.start() ? 1 : 0);
                    if (next <= input.length()) {
                        Matcher nextMatcher = current.pattern().matcher(input);
                        match = !nextMatcher.find(next) ? null : new RegexMatch(nextMatcher, input);
                    } else {
                        match = null;
                    }
                } while (position < length && match != null);
                // Whatever follows the final match is copied unchanged.
                if (position < length) {
                    builder.append(expiresText, position, length);
                }
                normalized = builder.toString();
            } else {
                normalized = expiresText;
            }
            // The parse pattern follows the normalized text: date only, with milliseconds when a
            // dot is still present, otherwise whole seconds; XXX reads both Z and a ±hh:mm offset.
            String pattern = dateOnly ? "yyyy-MM-dd"
                    : StringUtils.containsChar(normalized, '.') ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                    : "yyyy-MM-dd'T'HH:mm:ssXXX";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over; the UTC zone only matters for the date-only form, since the others carry their
            // own zone.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition parsePosition = new ParsePosition(0);
            Date date = format.parse(normalized, parsePosition);
            if (date != null) {
                expiresAt = date.getTime();
                // parse may stop early and still return a date; requiring the index to reach the
                // end rejects trailing text such as "Z junk".
                if (parsePosition.getIndex() != normalized.length()) {
                    expiresAt = null;
                }
            } else {
                expiresAt = null;
            }
        } else {
            expiresAt = null;
        }
        // An unparsable or non-positive expiry fails; the result still stores the original expires
        // string, not expiresAt.
        if (expiresAt == null || expiresAt.longValue() <= 0L) {
            Log2.require("Failed requirement.");
            return null;
        }
        JSONArray playlists = object.getJSONArray("playlists");
        // More than 1000 playlists fails the reply; an empty array passes.
        if (playlists.length() > 1000) {
            Log2.require("Failed requirement.");
            return null;
        }
        Set<String> seenIds = new LinkedHashSet<>();
        int count = playlists.length();
        for (int i = 0; i < count; i++) {
            CharSequence trimmedText = "";
            JSONObject playlist = playlists.getJSONObject(i);
            String id = playlist.getString("id");
            // The UUID round trip must reproduce the id as given in lower case, so only canonical
            // hyphenated ids pass, and seenIds.add returns false for an id already seen in any case.
            String canonicalId = UUID.fromString(id).toString();
            String lowerId = id.toLowerCase(Locale.ROOT);
            if (!(NullSafe.areEqual(canonicalId, lowerId) && seenIds.add(lowerId))) {
                Log2.require("Failed requirement.");
                return null;
            }
            // Names need 1 to 200 characters; an empty name fails.
            int nameLength = playlist.getString("name").length();
            if (nameLength < 1 || nameLength > 200) {
                Log2.require("Failed requirement.");
                return null;
            }
            if (!CollectionUtil.asList(new String[]{"M3U URL", "Xtream Codes", "Local M3U File"})
                    .contains(playlist.getString("mode"))) {
                Log2.require("Failed requirement.");
                return null;
            }
            // Network modes need an http or https URL with a non-blank host; the local mode checks
            // its inline text instead.
            if (!NullSafe.areEqual(playlist.getString("mode"), "Local M3U File")) {
                URL url = new URL(playlist.getString("url"));
                if (!CollectionUtil.asList(new String[]{"http", "https"}).contains(url.getProtocol())) {
                    Log2.require("Failed requirement.");
                    return null;
                }
                if (StringUtils.isBlank(url.getHost())) {
                    Log2.require("Failed requirement.");
                    return null;
                }
            } else {
                // Leading characters for which Providers.isWhitespace holds are skipped; text made
                // only of such characters leaves trimmedText empty, which then fails the #EXTM3U
                // check.
                String localText = playlist.getString("localText");
                int textLength = localText.length();
                for (int k = 0; k < textLength; k++) {
                    if (!Providers.isWhitespace(localText.charAt(k))) {
                        trimmedText = localText.subSequence(k, localText.length());
                        break;
                    }
                }
                if (!TextMatch.startsWith(trimmedText.toString(), "#EXTM3U", false)) {
                    Log2.require("Failed requirement.");
                    return null;
                }
            }
        }
        // The playlists array passes on in its received form; validation does not rewrite it.
        String playlistsJson = playlists.toString();
        // optString gives "" for a missing key and "null" for a JSON null; mapping "null" to null
        // and then to "" makes both cases an empty string.
        String activatedAt = object.optString("activated_at");
        if (NullSafe.areEqual(activatedAt, "null")) {
            activatedAt = null;
        }
        String activated = activatedAt == null ? "" : activatedAt;
        long contentEpoch = object.getLong("content_epoch");
        return new SubscriptionInfo(requestId, deviceId, mac, deviceKey, restoreKey, status, expires, playlistsJson,
                activated, contentEpoch);
    }

    /**
     * Removes one entry from a compact hash table and returns its index, or -1 when it isn't
     * found. table is indexed by hash & mask and holds a 1-based entry index, 0 meaning empty;
     * each entries[i] packs the hash bits above the mask with the 1-based index of the next entry
     * in its chain inside the mask. With values null only the key has to match; otherwise the
     * value must match too.
     */
    public static int removeEntry(Object key, Object value, int mask, Object table, int[] entries, Object[] keys, Object[] values) {
        int hash = CollectionUtil.smearedHash(key);
        int tableIndex = hash & mask;
        int next = readEntry(tableIndex, table);
        if (next != 0) {
            // hashPrefix keeps the hash bits above the mask; with mask 7 and hash 0x2B the slot is
            // 3 and the prefix 0x28, so only entries stored with prefix 0x28 get the full equals
            // test.
            int hashPrefix = hash & (mask ^ (-1));
            int lastEntryIndex = -1;
            while (true) {
                int entryIndex = next - 1;
                int entry = entries[entryIndex];

                if ((entry & (mask ^ (-1))) == hashPrefix && ObjectEquality.equal(key, keys[entryIndex])) {
                    if (values == null || ObjectEquality.equal(value, values[entryIndex])) {
                        // To unlink, the chain head's table slot takes the successor; for a later
                        // entry the predecessor's link bits are replaced through maskedMerge,
                        // keeping its hash bits.
                        int newNext = entry & mask;
                        if (lastEntryIndex == -1) {
                            writeEntry(tableIndex, newNext, table);
                        } else {
                            entries[lastEntryIndex] = maskedMerge(entries[lastEntryIndex], newNext, mask);
                        }
                        // Only the chain link is cut here; the entry's slots in entries, keys and
                        // values stay as they are, and the caller gets the index to deal with
                        // them.
                        return entryIndex;
                    }
                }
                int following = entry & mask;
                // A link of 0 marks the end of the chain, so the key is absent.
                if (following == 0) {
                    return -1;
                }
                lastEntryIndex = entryIndex;
                next = following;
            }
        } else {
            return -1;
        }
    }

    /**
     * Sets array[from] through array[to - 1] to null; nothing happens when from is not below to.
     */
    public static final void clearRange(Object[] array, int from, int to) {
        for (; from < to; from++) {
            array[from] = null;
        }
    }

    public static final void restoreState(CoroutineCtx context, Object state) {
        // A state of NO_THREAD_ELEMENTS, which asCounter gives for a zero count, leaves nothing to
        // restore.
        if (state != NO_THREAD_ELEMENTS) {
            if (!(state instanceof IntegerResult)) {
                context.fold(null, ContextFolds.FIND_ONE);
                Debug.fail();
                return;
            }
            // An empty elements array makes last -1, so the method returns without further action.
            ThreadElement[] elements = ((IntegerResult) state).elements;
            int last = elements.length - 1;
            if (last >= 0) {
                ThreadElement element = elements[last];
                // restoring a single element is not supported here
                throw null;
            }
        }
    }

    /**
     * Builds a six-character code from the profile and the time bucket now / 600000, so every now
     * in the same 600000-wide window gives the same key; in milliseconds that is ten minutes. For
     * example now 1200000 and 1799999 both give bucket 2 and hash "profile:2".
     */
    public static final String makeKey(String profile, long now) {
        long bucket = now / 600000L;
        // The % 1000000 keeps at most six digits, and padStart brings a shorter result such as
        // "4217" up to six characters.
        int code = Math.abs((profile + ":" + bucket).hashCode()) % 1000000;

        return StringUtils.padStart(String.valueOf(code), 6);
    }

    /**
     * Returns a set in first-occurrence order; duplicate arguments collapse, so setOf(a, b, a) has
     * two elements.
     */
    public static Set setOf(Object... values) {
        Set result;

        switch (values.length) {
            case 0:
                result = EmptySets.EMPTY;
                break;
            case 1:
                result = Collections.singleton(values[0]);
                break;
            default:
                // MapUtils.capacity sizes the table from the element count before the values are
                // added.
                LinkedHashSet<Object> set = new LinkedHashSet<>(MapUtils.capacity(values.length));
                for (Object value : values) {
                    set.add(value);
                }
                result = set;
        }

        return result;
    }

    /**
     * Reads one table slot; byte and short values are masked so they read back unsigned, e.g. a
     * stored byte 0xFF gives 255, not -1, letting a byte table hold 0 to 255.
     */
    public static int readEntry(int index, Object table) {
        if (table instanceof byte[]) {
            return ((byte[]) table)[index] & 255;
        }

        if (table instanceof short[]) {
            return ((short[]) table)[index] & 65535;
        }

        return ((int[]) table)[index];
    }

    /**
     * Narrows value to the array's element type: 200 stored in a byte[] becomes -56 and readEntry
     * reads it back as 200, but values wider than the type lose their high bits, so the table type
     * must fit the largest value stored.
     */
    public static void writeEntry(int index, int value, Object table) {
        if (table instanceof byte[]) {
            ((byte[]) table)[index] = (byte) value;
            return;
        }

        if (table instanceof short[]) {
            ((short[]) table)[index] = (short) value;
            return;
        }

        ((int[]) table)[index] = value;
    }

    /**
     * Counts the context's elements by folding from 0 with COUNT_ALL.
     */
    public static final Object getInitial(CoroutineCtx context) {
        return context.fold(0, ContextFolds.COUNT_ALL);
    }

    /**
     * Turns an element count into thread state: null means the count is taken first, a zero count
     * gives NO_THREAD_ELEMENTS without folding, and any other Integer is folded into an
     * IntegerResult.
     */
    public static final Object asCounter(CoroutineCtx context, Object value) {
        if (value == null) {
            value = getInitial(context);
        }

        // This is a reference comparison; it holds for a zero boxed through autoboxing or
        // Integer.valueOf, which share the cached instance for 0.
        if (value == Integer.valueOf(0)) {
            return NO_THREAD_ELEMENTS;
        }

        if (value instanceof Integer) {
            // The IntegerResult starts with the count and the context, and the UPDATE_STATE fold
            // fills it in.
            return context.fold(new IntegerResult(((Number) value).intValue(), context), ContextFolds.UPDATE_STATE);
        }

        Debug.fail();

        return null;
    }

    /**
     * Installs the app's baseline profile from its assets into the primary profile file, reporting
     * each outcome as a numeric code through diagnostics or recordResult. Steps run in order: the
     * skip check, version and file checks, reading baseline.prof, merging metadata on some SDK
     * levels, transcoding to the desired version, writing, then saving the timestamp. Every early
     * exit calls ProfileInstallState.finish, except those that reach Log2.check; any Throwable is
     * rethrown unchecked.
     */
    public static void installProfile(final Context context, final Executor diskIoExecutor, final ProfileLogger diagnostics, final boolean measureTime) {
        try {
            Context applicationContext = context.getApplicationContext();
            String packageName = applicationContext.getPackageName();
            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
            AssetManager assetManager = applicationContext.getAssets();
            String name = new File(applicationInfo.sourceDir).getName();
            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                diagnostics.log(7, e);
                ProfileInstallState.finish(context, false);
                return;
            }

            File filesDir = context.getFilesDir();

            // Unless measureTime is set, the saved lastUpdateTime is compared with the package's;
            // equal values mean the profile was already written for this install, so the method
            // skips. An unreadable file counts as not up to date.
            if (!measureTime) {
                File lastUpdateFile = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
                boolean upToDate = false;
                if (lastUpdateFile.exists()) {
                    try (DataInputStream stream = new DataInputStream(new FileInputStream(lastUpdateFile))) {
                        upToDate = stream.readLong() == packageInfo.lastUpdateTime;
                    } catch (IOException e) {
                        upToDate = false;
                    }
                    if (upToDate) {
                        diagnostics.log(2, null);
                    }
                }
                if (upToDate) {
                    Log.d("ProfileInstaller", "Skipping profile installation for " + context.getPackageName());
                    ProfileInstallState.finish(context, false);
                    return;
                }
            }

            Log.d("ProfileInstaller", "Installing profile for " + context.getPackageName());

            byte[] profileMagic = StreamReader.PROFILE_MAGIC;
            // The target path is made from a fixed directory and the package name.
            File primaryProfile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
            ProfileWriter profileWriter = new ProfileWriter(assetManager, diskIoExecutor, diagnostics, name, primaryProfile);
            byte[] desiredVersion = profileWriter.desiredVersion;

            // A null desiredVersion records code 3 with the SDK level and ends without installing.
            if (desiredVersion == null) {
                profileWriter.recordResult(3, Build.VERSION.SDK_INT);
                ProfileInstallState.finish(context, false);
                return;
            }

            // The profile file must either be writable already or be creatable; otherwise code 4
            // is recorded.
            if (primaryProfile.exists()) {
                if (!primaryProfile.canWrite()) {
                    profileWriter.recordResult(4, null);
                    ProfileInstallState.finish(context, false);
                    return;
                }
            } else {
                try {
                    primaryProfile.createNewFile();
                } catch (IOException e) {
                    profileWriter.recordResult(4, null);
                    ProfileInstallState.finish(context, false);
                    return;
                }
            }

            profileWriter.aotSupported = true;

            FileInputStream profileStream;
            try {
                // A missing asset is logged as 6 and other I/O errors as 7; either way
                // profileClasses stays unset and nothing is written later.
                profileStream = profileWriter.openAsset(assetManager, "dexopt/baseline.prof");
            } catch (FileNotFoundException e) {
                diagnostics.log(6, e);
                profileStream = null;
            } catch (IOException e) {
                diagnostics.log(7, e);
                profileStream = null;
            }

            if (profileStream != null) {
                ProfileClassEntry[] entries;
                try {
                    // The first four bytes must equal PROFILE_MAGIC and the next four are the
                    // version passed to readClassEntries; a mismatch throws IllegalStateException,
                    // logged as 8.
                    if (!Arrays.equals(profileMagic, StreamReader.readBytes(profileStream, 4))) {
                        throw new IllegalStateException("Invalid magic");
                    }
                    entries = StreamReader.readClassEntries(profileStream, StreamReader.readBytes(profileStream, 4), profileWriter.apkName);
                } catch (IOException e) {
                    diagnostics.log(7, e);
                    entries = null;
                } catch (IllegalStateException e) {
                    diagnostics.log(8, e);
                    entries = null;
                } finally {
                    // The stream is closed whatever the result; a close error is logged as 7
                    // without changing entries.
                    try {
                        profileStream.close();
                    } catch (IOException e) {
                        diagnostics.log(7, e);
                    }
                }
                profileWriter.profileClasses = entries;
            }

            ProfileClassEntry[] profileClasses = profileWriter.profileClasses;
            if (profileClasses != null) {
                int sdk = Build.VERSION.SDK_INT;
                // only these releases read the profile metadata file
                if (sdk == 24 || sdk == 25 || (sdk >= 31 && sdk <= 34)) {
                    // The metadata file is read only on the SDK levels above; on others the
                    // entries from baseline.prof pass on unchanged.
                    ProfileWriter withMetadata;
                    try (FileInputStream metaStream = profileWriter.openAsset(assetManager, "dexopt/baseline.profm")) {
                        if (metaStream != null) {
                            if (!Arrays.equals(StreamReader.META_MAGIC, StreamReader.readBytes(metaStream, 4))) {
                                throw new IllegalStateException("Invalid magic");
                            }
                            // readMetaProfile combines the metadata with the entries already read,
                            // for desiredVersion, and its result replaces profileClasses.
                            profileWriter.profileClasses = StreamReader.readMetaProfile(metaStream, StreamReader.readBytes(metaStream, 4), desiredVersion, profileClasses);
                            withMetadata = profileWriter;
                        } else {
                            withMetadata = null;
                        }
                    } catch (FileNotFoundException e) {
                        diagnostics.log(9, e);
                        withMetadata = null;
                    } catch (IOException e) {
                        diagnostics.log(7, e);
                        withMetadata = null;
                    } catch (IllegalStateException e) {
                        // Bad metadata content drops all entries, so nothing is written, while a
                        // missing file (9) or an I/O error (7) keeps the entries from
                        // baseline.prof.
                        profileWriter.profileClasses = null;
                        diagnostics.log(8, e);
                        withMetadata = null;
                    }
                    if (withMetadata != null) {
                        profileWriter = withMetadata;
                    }
                }
            }

            ProfileLogger writerDiagnostics = profileWriter.diagnostics;
            ProfileClassEntry[] classes = profileWriter.profileClasses;
            byte[] version = profileWriter.desiredVersion;
            if (classes != null && version != null) {
                if (!profileWriter.aotSupported) {
                    Log2.check("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                // The output is the magic, then the target version, then the class data from
                // writeProfile; a false return logs 5 and leaves mergedProfile null.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    out.write(profileMagic);
                    out.write(version);
                    if (StreamReader.writeProfile(out, version, classes)) {
                        profileWriter.mergedProfile = out.toByteArray();
                    } else {
                        writerDiagnostics.log(5, null);
                    }
                } catch (IOException e) {
                    writerDiagnostics.log(7, e);
                } catch (IllegalStateException e) {
                    writerDiagnostics.log(8, e);
                }
                // profileClasses is cleared after transcoding whether or not it worked.
                profileWriter.profileClasses = null;
            }

            byte[] mergedProfile = profileWriter.mergedProfile;
            boolean installed;
            if (mergedProfile == null) {
                installed = false;
            } else {
                if (!profileWriter.aotSupported) {
                    Log2.check("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                // Copies the merged bytes to the profile file in 512-byte chunks; FileOutputStream
                // truncates an existing file, and success records code 1.
                try (InputStream inputStream = new ByteArrayInputStream(mergedProfile);
                     OutputStream outputStream = new FileOutputStream(profileWriter.profileFile)) {
                    byte[] buffer = new byte[512];
                    while (true) {
                        int nRead = inputStream.read(buffer);
                        if (nRead <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, nRead);
                    }
                    profileWriter.recordResult(1, null);
                    installed = true;
                } catch (FileNotFoundException e) {
                    profileWriter.recordResult(6, e);
                    installed = false;
                } catch (IOException e) {
                    profileWriter.recordResult(7, e);
                    installed = false;
                } finally {
                    // The buffers are dropped whatever the outcome of the write.
                    profileWriter.mergedProfile = null;
                    profileWriter.profileClasses = null;
                }
            }

            // The timestamp is saved only after a successful write, so a failed install is tried
            // again on the next run.
            if (installed) {
                writeLastUpdateTime(packageInfo, filesDir);
            }

            // finish gets true only when the profile was written and measureTime is set.
            ProfileInstallState.finish(context, installed && measureTime);
        } catch (Throwable th) {
            // rethrowUnchecked lets checked exceptions pass without being declared; the throw
            // keyword only satisfies the compiler, since the call never returns.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Renders size elements from index start as "[a, b]", showing an element identical to owner as
     * "(this Collection)" instead of calling its toString, e.g. "[x, (this Collection)]". The
     * capacity size * 3 + 2 is only a starting size; the builder grows as needed.
     */
    public static final String joinWithSelfCheck(Object[] what, int start, int size, ArrayOwner owner) {
        boolean isSelf;

        StringBuilder sb = new StringBuilder(size * 3 + 2);
        sb.append("[");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object value = what[start + i];
            if (value == owner) {
                isSelf = true;
            } else {
                isSelf = false;
            }
            if (isSelf) {
                sb.append("(this Collection)");
            } else {
                sb.append(value);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Appends what through the formatter from when one is given; otherwise a CharSequence or null
     * goes in directly (null appears as "null"), a Character as one char, and anything else
     * through toString.
     */
    public static void appendTo(StringBuilder to, Object what, ResponseParser from) throws IOException {
        if (from != null) {
            to.append((CharSequence) from.format(what));
            return;
        }
        boolean z = true;
        if (what != null) {
            z = what instanceof CharSequence;
        }
        if (z) {
            to.append((CharSequence) what);
        } else if (what instanceof Character) {
            to.append(((Character) what).charValue());
        } else {
            to.append((CharSequence) what.toString());
        }
    }

    /**
     * Serializes samples childData[from, to) as a radix tree of ints starting at byte depth j,
     * with offset giving the int position of out's start within the whole output. The range must
     * be non-empty and sorted so that equal bytes at each depth are contiguous; lengthsData[k]
     * holds the value stored for sample k. Each node is either a branch node or a prefix node, and
     * child subtrees are built recursively into separate writers.
     */
    public static void buildRadixTree(long offset, ByteWriter out, int j, ArrayList childData, int from, int to, ArrayList lengthsData) {
        if (from < to) {
            // Every sample must have at least j bytes, since byte j of each is read below.
            for (int k = from; k < to; k++) {
                if (((ProfileSample) childData.get(k)).depth() < j) {
                    Log2.require("Failed requirement.");
                    return;
                }
            }

            ProfileSample fromChildData = (ProfileSample) childData.get(from);
            ProfileSample toChild = (ProfileSample) childData.get(to - 1);

            int lengthDataInt;
            // A sample ending exactly at depth j is the node's own value: its length goes into
            // lengthDataInt and the sample leaves the range; -1 marks a node with no value. Sorted
            // input puts such a sample first.
            if (j == fromChildData.depth()) {
                lengthDataInt = ((Number) lengthsData.get(from)).intValue();
                from++;
                fromChildData = (ProfileSample) childData.get(from);
            } else {
                lengthDataInt = -1;
            }

            // First and last samples differ at byte j, so a branch node is written; otherwise all
            // share byte j and a prefix node follows.
            if (fromChildData.byteAt(j) != toChild.byteAt(j)) {
                // Counting changes between neighbours gives the number of distinct bytes only
                // because equal bytes are contiguous; bytes a, a, b, c give 3 branches.
                int branches = 1;
                for (int k = from + 1; k < to; k++) {
                    if (((ProfileSample) childData.get(k - 1)).byteAt(j) != ((ProfileSample) childData.get(k)).byteAt(j)) {
                        branches++;
                    }
                }

                // childOffset is in ints: the ints already in out plus offset, two header ints,
                // and one byte and one pointer per branch; with 3 branches the children start 8
                // ints after the node.
                long childOffset = out.size / 4L + offset + 2L + branches * 2;
                out.writeInt(branches);
                out.writeInt(lengthDataInt);
                for (int k = from; k < to; k++) {
                    byte value = ((ProfileSample) childData.get(k)).byteAt(j);
                    if (k == from || value != ((ProfileSample) childData.get(k - 1)).byteAt(j)) {
                        // Branch bytes are written as unsigned values 0 to 255.
                        out.writeInt(value & 0xFF);
                    }
                }

                // Subtrees go into their own writer that is appended after this node, so the node
                // stays contiguous and each child's position follows from writer.size before it is
                // built.
                ByteWriter writer = new ByteWriter();
                int groupEnd;
                for (; from < to; from = groupEnd) {
                    byte value = ((ProfileSample) childData.get(from)).byteAt(j);
                    int next = groupEnd = from + 1;
                    while (true) {
                        if (groupEnd >= to) {
                            groupEnd = to;
                            break;
                        }
                        if (value != ((ProfileSample) childData.get(groupEnd)).byteAt(j)) {
                            break;
                        }
                        groupEnd++;
                    }

                    // A group of one sample that ends right after byte j stores its length
                    // directly; any other group gets a negated offset to a subtree built at depth
                    // j + 1.
                    if (next == groupEnd && j + 1 == ((ProfileSample) childData.get(from)).depth()) {
                        out.writeInt(((Number) lengthsData.get(from)).intValue());
                    } else {
                        out.writeInt((int) (writer.size / 4L + childOffset) * -1);
                        buildRadixTree(childOffset, writer, j + 1, childData, from, groupEnd, lengthsData);
                    }
                }
                out.append(writer);
                return;
            }

            // common counts the bytes from j on which first and last samples agree, up to the
            // shorter depth; with sorted input every sample between them shares those bytes too.
            int minDepth = Math.min(fromChildData.depth(), toChild.depth());
            int common = 0;
            for (int k = j; k < minDepth && fromChildData.byteAt(k) == toChild.byteAt(k); k++) {
                common++;
            }

            // A prefix node holds -common, lengthDataInt, the common bytes and one more int, so
            // childOffset skips 2 + common + 1 ints.
            long childOffset = out.size / 4L + offset + 2L + common + 1L;
            out.writeInt(-common);
            out.writeInt(lengthDataInt);
            int end = j + common;
            for (; j < end; j++) {
                out.writeInt(fromChildData.byteAt(j) & 0xFF);
            }

            // A single remaining sample must end exactly where the prefix ends, and then its
            // length is stored; otherwise Log2.check is reached.
            if (from + 1 == to) {
                if (end == ((ProfileSample) childData.get(from)).depth()) {
                    out.writeInt(((Number) lengthsData.get(from)).intValue());
                    return;
                }
                Log2.check("Check failed.");
                return;
            }

            ByteWriter writer = new ByteWriter();
            out.writeInt((int) (writer.size / 4L + childOffset) * -1);
            buildRadixTree(childOffset, writer, end, childData, from, to, lengthsData);
            out.append(writer);
            return;
        }
        Log2.require("Failed requirement.");
    }

    /**
     * Pushes the current screen size and density into displayMetrics; with no Activity in the
     * context chain nothing is updated. The size comes from the maximum window metrics on SDK 30
     * and up, and from the default display's real size below that. Any Throwable is rethrown
     * unchecked.
     */
    public static void updateDisplayMetrics(Context context, DisplayMetricsHolder displayMetrics) {
        try {
            Activity activity = findActivity(context);
            if (activity != null) {
                int level = LogLevels.DEFAULT;
                int sdk = Build.VERSION.SDK_INT;

                Rect screenBound;
                if (sdk >= 30) {
                    screenBound = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
                } else {
                    Object wm = activity.getSystemService("window");
                    Display defaultDisplay = ((WindowManager) wm).getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getRealSize(point);
                    screenBound = new Rect(0, 0, point.x, point.y);
                }

                WindowBounds bounds;
                if (sdk >= 30) {
                    if (sdk < 30) {
                        throw new Exception("Incompatible SDK version");
                    }

                    bounds = WindowMetricsProvider.INSTANCE.computeWindowBounds(activity);
                } else {
                    bounds = (sdk >= 30 ? new WindowMetricsApi30()
                            : sdk >= 29 ? new WindowMetricsApi29()
                            : new WindowMetricsLegacy()).computeWindowBounds();
                }

                int left = screenBound.left;
                int top = screenBound.top;
                int right = screenBound.right;
                int bottom = screenBound.bottom;
                // An inverted rectangle is reported through Log2.error and the metrics stay
                // unchanged.
                if (left <= right) {
                    if (top <= bottom) {
                        float width = new Rect(left, top, right, bottom).width();
                        float height = new Rect(left, top, right, bottom).height();
                        float density = context.getResources().getDisplayMetrics().density;
                        displayMetrics.metrics.updateDisplayMetrics(0, width, height, density);
                        return;
                    }
                    Log2.error(MessageText.twoValues(top, bottom, "top must be less than or equal to bottom, top: ", ", bottom: "));
                    return;
                }
                Log2.error(MessageText.twoValues(left, right, "Left must be less than or equal to right, left: ", ", right: "));
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Builds a ChannelEntry from a loosely typed map: absent or wrongly typed text keys become "",
     * numeric keys become Integer or null, and rating becomes a Double from any Number. A blank
     * sourceId becomes "legacy", and catchup exists only when catchupMode is non-blank, with days
     * defaulting to 0.
     */
    public static ChannelEntry toChannelEntry(Map map) {
        String catchupMode = getString("catchupMode", map);
        String name = getString("name", map);
        String url = getString("url", map);
        String group = getString("group", map);
        String logo = getString("logo", map);

        Object obj = map.get("rating");
        if (!(obj instanceof Number)) {
            obj = null;
        }

        Number number = (Number) obj;
        Double rating = null;
        if (number != null) {
            rating = Double.valueOf(number.doubleValue());
        }
        String added = getString("added", map);
        Integer channelNumber = getInteger("channelNumber", map);
        String sourceId = getString("sourceId", map);
        String resolvedSourceId = StringUtils.isBlank(sourceId) ? "legacy" : sourceId;
        String sourceName = getString("sourceName", map);
        Catchup catchup = null;
        if (!StringUtils.isBlank(catchupMode)) {
            String catchupTemplate = getString("catchupTemplate", map);
            Integer catchupDays = getInteger("catchupDays", map);
            int days = catchupDays != null ? catchupDays.intValue() : 0;
            catchup = new Catchup(days, catchupMode, catchupTemplate);
        }
        return new ChannelEntry(name, url, group, logo, rating, added, channelNumber, resolvedSourceId, sourceName, catchup, getString("streamId", map), getString("epgId", map), getString("contentKind", map), getString("seriesId", map), getString("parentSeriesUrl", map), getInteger("providerGroupOrder", map), getInteger("seasonNumber", map), getInteger("episodeNumber", map), getString("overview", map), getString("durationText", map), getString("seriesTitle", map), getString("collectionTitle", map));
    }

    /**
     * A value that isn't a Number, including a numeric string such as "5", gives null; fractions
     * are cut by intValue, so 2.9 gives 2.
     */
    public static final Integer getInteger(String key, Map map) {
        Object obj = map.get(key);
        if (!(obj instanceof Number)) {
            obj = null;
        }
        Number number = (Number) obj;
        if (number != null) {
            return Integer.valueOf(number.intValue());
        }
        return null;
    }

    /**
     * Never returns null: a missing key or a non-String value gives "".
     */
    public static final String getString(String key, Map map) {
        Object obj = map.get(key);
        if (!(obj instanceof String)) {
            obj = null;
        }
        String str = (String) obj;
        return str != null ? str : "";
    }

    /**
     * Reads a header long and checks its fields against reader, returning true only if every check
     * passes and a CRC-8 over the bytes read matches the trailing byte. result.value may already
     * be set when false is returned, and ctx.position is not rewound, so a caller retrying
     * elsewhere must reset it.
     */
    public static boolean tryDecodeEntry(BitReader ctx, DecodeContext reader, int maxTier, DecodeResult result) {
        int start = ctx.position;

        long header = ctx.readLong();
        // The bits above 16 must equal the maxTier argument, and the lowest of them, z, decides
        // below whether the value is multiplied by the scale.
        long syncCode = header >>> 16;
        if (syncCode == maxTier) {
            boolean z = (syncCode & 1L) == 1L;
            // Field layout of the low 16 bits: 12 to 15 type, 8 to 11 format, 4 to 7 level, 1 to 3
            // tier, and bit 0, which must be 0.
            int type = (int) (header >> 12 & 15L);

            int format = (int) (header >> 8 & 15L);

            int level = (int) (header >> 4 & 15L);
            int tier = (int) (header >> 1 & 7L);

            boolean z2 = (header & 1L) == 1L;

            // Level 0 to 7 must equal channels minus one, e.g. level 1 for two channels; 8 to 10
            // pass only with two channels and 11 to 15 never. Tier 0 matches any reader.
            if ((level <= 7 ? level == reader.channels - 1 : level <= 10 && reader.channels == 2)
                    && (tier == 0 || tier == reader.maxTier) && !z2) {
                long value;
                try {
                    value = ctx.readDecimal();
                } catch (NumberFormatException e) {
                    return false;
                }
                // Without z the value is scaled, e.g. 3 with scale 4096 gives 12288.
                result.value = z ? value : value * reader.scale;
                int mustReadSize = readSizeForType(type, ctx);

                // readSizeForType gives -1 for type 0 and may consume one or two more bytes; the
                // size must not exceed reader.scale.
                if (mustReadSize != -1 && mustReadSize <= reader.scale) {
                    int maxValue = reader.maxValue;
                    // Format 0 needs no check; 1 to 11 must equal reader.format; 12 reads a byte
                    // times 1000, 13 an unsigned short as is and 14 a short times 10, to compare
                    // with maxValue; 15 is rejected. For example format 14 with 4410 needs
                    // maxValue 44100.
                    if (format != 0) {
                        if (format <= 11) {
                            if (format != reader.format) {
                                return false;
                            }
                        } else if (format == 12) {
                            if (ctx.readUnsignedByte() * 1000 != maxValue) {
                                return false;
                            }
                        } else {
                            if (format > 14) {
                                return false;
                            }
                            int readUnsignedShort = ctx.readUnsignedShort();
                            if ((format == 14 ? readUnsignedShort * 10 : readUnsignedShort) != maxValue) {
                                return false;
                            }
                        }
                    }

                    int expectedCrc = ctx.readUnsignedByte();
                    int end = ctx.position;
                    byte[] data = ctx.data;
                    int currentCrc = 0;
                    // The CRC runs from start up to the byte before the CRC just read; & binds
                    // tighter than ^, so each step indexes the table with the running CRC XOR the
                    // unsigned byte.
                    for (int i = start; i < end - 1; i++) {
                        currentCrc = Crc8Table.TABLE[currentCrc ^ data[i] & 0xff];
                    }
                    int sdkInt = Crc8Table.SDK_INT;
                    if (expectedCrc == currentCrc) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A header name must be non-empty and contain only '!' to '~', which rejects space, tab,
     * control characters, DEL and non-ASCII. The message shows the char in hex with its index,
     * e.g. a space at 3 reports 0x20 at 3.
     */
    public static void checkHeaderName(String name) {
        if (name.length() > 0) {
            int length = name.length();
            for (int i = 0; i < length; i++) {
                char charAt = name.charAt(i);
                if ('!' > charAt || charAt >= '\u007f') {
                    Log2.error(TextFormat.format("Unexpected char %#04x at %d in header name: %s", Integer.valueOf(charAt), Integer.valueOf(i), name));
                    return;
                }
            }
            return;
        }
        Log2.require("name is empty");
    }

    /**
     * An empty value passes; otherwise tab and ' ' to '~' are allowed. The value is appended to
     * the message unless TextFormat.isEmptyName(name) holds.
     */
    public static void checkHeaderValue(String value, String name) {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char charAt = value.charAt(i);

            if (charAt != '\t' && (' ' > charAt || charAt >= '\u007f')) {
                Log2.error(TextFormat.format("Unexpected char %#04x at %d in %s value", Integer.valueOf(charAt), Integer.valueOf(i), name)
                        .concat(TextFormat.isEmptyName(name) ? "" : ": ".concat(value)));
                return;
            }
        }
    }

    /**
     * Returns a zeroed table of the smallest element type that can hold every 1-based index up to
     * size: byte for up to 256, short for up to 65536, int beyond, e.g. 1024 gives short[1024].
     * highestOneBit equals size only for powers of two, so 48, whose highest bit is 32, fails.
     */
    public static Object newPowerOfTwoArray(int size) {
        if (size < 2 || size > 1073741824 || Integer.highestOneBit(size) != size) {
            Log2.require(MessageText.withValue("must be power of 2 between 2^1 and 2^30: ", size));
            return null;
        }

        if (size <= 256) {
            return new byte[size];
        }

        if (size <= 65536) {
            return new short[size];
        }

        return new int[size];
    }

    /**
     * Decodes the first offset bytes of data into a bitmap and rotates it as the EXIF orientation
     * says, with EXIF read from the whole array. An undecodable image throws
     * IllegalStateException.
     */
    public static Bitmap decodeBitmapWithOrientation(byte[] data, int offset) throws IOException {
        int orientation;

        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, offset, null);
        if (decoded == null) {
            throw ExceptionBuilder.withMessage(
                    new IllegalStateException(), "Could not decode image data");
        }

        ExifReader exif;
        try (final ByteArrayInputStream inputStream = new ByteArrayInputStream(data)) {
            exif = new ExifReader(inputStream);
        }

        final ExifTag orientationTag = exif.getTag("Orientation");

        // A missing tag or an unparsable value counts as orientation 1, which leaves the bitmap as
        // decoded.
        try {
            orientation = 1;
            if (orientationTag != null) {
                orientation = orientationTag.getValueAsInt(exif.byteOrder);
            }
        } catch (final NumberFormatException e) {
            orientation = 1;
        }

        final int degrees;
        // Only a rotation is applied, with no flip for any value; 1, 2 and unknown values give 0
        // degrees.
        switch (orientation) {
            case 3:
            case 4:
                degrees = 180;
                break;
            case 5:
            case 8:
                degrees = 270;
                break;
            case 6:
            case 7:
                degrees = 90;
                break;
            default:
                degrees = 0;
        }
        if (degrees != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A rotated copy is built with filtering off; without rotation the decoded bitmap
            // itself is returned.
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false);
        }
        return decoded;
    }

    /**
     * Walks down ContextWrapper base contexts until an Activity is found; null when the chain ends
     * at null or at a context that is neither.
     */
    public static Activity findActivity(Context context) {
        Activity activity;

        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            activity = findActivity(((ContextWrapper) context).getBaseContext());
        } else {
            activity = null;
        }

        return activity;
    }

    /**
     * Returns the value of the first attribute whose name equals name exactly, case included, or
     * null when there is none; namespaces are not considered.
     */
    public static String getAttributeValue(XmlPullParser parser, String name) {
        int i = 0;
        int count = parser.getAttributeCount();
        while (i < count) {
            if (parser.getAttributeName(i).equals(name)) {
                return parser.getAttributeValue(i);
            }
            i++;
        }
        return null;
    }

    /**
     * Returns the last value reached by stepping from start toward end by step, or end itself when
     * the range is empty. For (0, 9, 2) the remainders are 1 and 0, diff 1, giving 8; for (10, 1,
     * -3) both remainders are 1, diff 0, giving 1 from 10, 7, 4, 1. A zero step goes to
     * Log2.require.
     */
    public static final int lastInRange(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                // Java's % keeps the sign of the dividend, so negative remainders are shifted into
                // 0 to step - 1 before they are compared.
                if (endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                if (startMod < 0) {
                    startMod += step;
                }
                int diff = (endMod - startMod) % step;
                return end - (diff < 0 ? diff + step : diff);
            }
        } else {
            if (step >= 0) {
                Log2.require("Step is zero.");
                return 0;
            }
            if (start > end) {
                int size = -step;
                int startMod = start % size;
                if (startMod < 0) {
                    startMod += size;
                }
                int endMod = end % size;
                if (endMod < 0) {
                    endMod += size;
                }
                int diff = (startMod - endMod) % size;
                return (diff < 0 ? diff + size : diff) + end;
            }
        }
        return end;
    }

    /**
     * Returns the significand of d as a long: the 52 stored bits plus the implicit leading bit for
     * normal values, e.g. 1.0 gives 4503599627370496 and 1.5 gives 6755399441055744. Non-finite
     * input goes to Log2.require.
     */
    public static long doubleMantissa(double d) {
        if (isNormal(d)) {
            int exponent = Math.getExponent(d);
            long mantissa = Double.doubleToRawLongBits(d) & 4503599627370495L;
            // Math.getExponent returns -1023 for zero and subnormals, which have no implicit bit;
            // the left shift keeps result times 2 to the power exponent minus 52 equal to the
            // value.
            if (exponent == -1023) {
                return mantissa << 1;
            }
            return mantissa | 4503599627370496L;
        }
        Log2.require("not a normal value");
        return 0L;
    }

    /**
     * Hands th to every registered handler, then always reports it to the current thread's
     * uncaught-exception handler as well.
     */
    public static final void handleCoroutineException(CoroutineCtx context, Throwable th) {
        // A failing handler is reported on its own and the loop goes on, so one handler can't stop
        // the rest.
        for (CoroutineErrorHandler handler : (List<CoroutineErrorHandler>) ExceptionHandlers.handlers) {
            try {
                handler.handleException(th);
            } catch (Throwable handlerError) {
                // A handler that rethrows th itself is reported as is; any other failure is
                // wrapped with th attached as suppressed.
                if (th == handlerError) {
                    handlerError = th;
                } else {
                    RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerError);
                    Providers.addSuppressed(runtimeException, th);
                    handlerError = runtimeException;
                }
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, handlerError);
            }
        }
        try {
            // The ContinuationStackFrame adds the coroutine context to th's report; failures while
            // attaching it are ignored so reporting still happens.
            Providers.addSuppressed(th, new ContinuationStackFrame(context));
        } catch (Throwable unused) {
        }
        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, th);
    }

    /**
     * Applies a source transfer held in the first preferences to the second, in one of three
     * modes: transfer_dns_only updates matching saved sources, transfer_replace_sources replaces
     * them, and otherwise incoming sources are merged in. Returns true when nothing is pending or
     * every commit succeeds; any failure returns false and keeps transfer_sources_pending, so the
     * call can be repeated.
     */
    public static final boolean migrateTransferSources(SharedPreferences sharedPreferences, SharedPreferences sharedPreferences2) {
        String string = sharedPreferences.getString("transfer_sources_pending", null);
        if (string == null) {
            return true;
        }
        try {
            int length = new JSONArray(string).length();
            List<SourceEntry> list = Providers.parseSources(string);
            // Every array element must parse into one entry; a count mismatch rejects the whole
            // transfer.
            if (length != list.size()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String str = "saved_sources_v2";
            String empty = "";
            // Saved sources are kept in number and order; those with a match among the incoming
            // ones take its name, mode, url and protection, and no source is added or removed.
            if (sharedPreferences.getBoolean("transfer_dns_only", false)) {
                String saved = sharedPreferences2.getString(str, "[]");
                List<SourceEntry> savedSources = Providers.parseSources(saved != null ? saved : empty);
                List<SourceEntry> updated = new ArrayList<>(Sizes.collectionSize(savedSources));
                for (SourceEntry sourceEntry : savedSources) {
                    SourceEntry match = null;
                    for (SourceEntry candidate : list) {
                        String candidateKey;
                        String ownKey;
                        // Matching is by panelId when the saved entry has one, otherwise by id.
                        if (sourceEntry.panelId.length() > 0) {
                            candidateKey = candidate.panelId;
                            ownKey = sourceEntry.panelId;
                        } else {
                            candidateKey = candidate.id;
                            ownKey = sourceEntry.id;
                        }
                        if (candidateKey.equals(ownKey)) {
                            match = candidate;
                            break;
                        }
                    }

                    if (match != null) {
                        sourceEntry = SourceEntry.copy(sourceEntry, match.name, match.mode, match.url, null, match.isProtected, 56);
                    }
                    updated.add(sourceEntry);
                }
                JSONArray jSONArray = new JSONArray();
                for (SourceEntry entry : updated) {
                    jSONArray.put(new JSONObject().put("id", entry.id).put("name", entry.name).put("mode", entry.mode).put("url", entry.url).put("localText", entry.localText).put("panelId", entry.panelId).put("protected", entry.isProtected));
                }

                long epoch = sharedPreferences.getLong("transfer_content_epoch", -1L);
                if (!(epoch >= 0L)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // panel_download_pending is set only when the list actually changed. The second
                // store commits first and the transfer keys are cleared only afterwards, so a
                // failure in between leaves them for another run.
                if (!sharedPreferences2.edit().putString(str, jSONArray.toString()).putBoolean("panel_download_pending", !updated.equals(savedSources)).putLong("subscription_content_epoch", epoch).commit()) {
                    return false;
                }

                return sharedPreferences.edit().putLong("content_epoch", epoch).remove("transfer_sources_pending").remove("transfer_replace_sources").remove("transfer_content_epoch").remove("transfer_dns_only").remove("sources_backup_hash").commit();
            }
            // The incoming JSON replaces the saved list as is, all incoming ids become the
            // playlist set, single-playlist keys are removed, and a download is flagged only for a
            // non-empty list.
            if (sharedPreferences.getBoolean("transfer_replace_sources", false)) {
                long epoch = sharedPreferences.getLong("transfer_content_epoch", -1L);
                if (!(epoch >= 0L)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                List<String> ids = new ArrayList<>(Sizes.collectionSize(list));
                for (SourceEntry entry : list) {
                    ids.add(entry.id);
                }

                Set<String> set = SetConverter.toSet(ids);
                if (!sharedPreferences2.edit().putString(str, string).putBoolean("multi_playlist_enabled_v1", true).putStringSet("multi_playlist_ids_v1", set).remove("playlist").remove("playlist_url").remove("live_last_channel_url").putBoolean("transfer_download_pending", !list.isEmpty()).putLong("subscription_content_epoch", epoch).commit()) {
                    return false;
                }

                return sharedPreferences.edit().putLong("content_epoch", epoch).remove("transfer_sources_pending").remove("transfer_replace_sources").remove("transfer_content_epoch").remove("sources_backup_hash").commit();
            }

            // Saved sources stay; an incoming source is added unless one with the same url and
            // localText exists, in which case that source's id is reused.
            String saved = sharedPreferences2.getString(str, "[]");
            List<SourceEntry> savedSources = Providers.parseSources(saved != null ? saved : empty);
            List<SourceEntry> merged = new ArrayList<>(savedSources);
            Set emptySet = EmptySets.EMPTY;
            Set<String> stringSet = sharedPreferences2.getStringSet("multi_playlist_ids_v1", emptySet);
            Set currentIds = stringSet != null ? stringSet : emptySet;

            Set<String> mutableSet = new LinkedHashSet<>(currentIds);
            for (SourceEntry incoming : list) {
                SourceEntry sameSource = null;
                for (SourceEntry existing : merged) {
                    if (existing.url.equals(incoming.url) && existing.localText.equals(incoming.localText)) {
                        sameSource = existing;
                        break;
                    }
                }

                String id;
                if (sameSource != null) {
                    id = sameSource.id;
                } else {
                    boolean idTaken = false;
                    for (SourceEntry existing : merged) {
                        if (existing.id.equals(incoming.id)) {
                            idTaken = true;
                            break;
                        }
                    }
                    if (idTaken) {
                        // derive a stable new id when the incoming one is already used by another source
                        byte[] bytes = ("transfer:" + incoming.id + ":" + incoming.url + ":" + incoming.localText).getBytes(Encodings.UTF_8);
                        id = UUID.nameUUIDFromBytes(bytes).toString();
                    } else {
                        id = incoming.id;
                    }
                }

                // Reused ids are already in merged, so only new sources are appended, but every
                // id, reused or new, joins the playlist set.
                boolean missing = true;
                for (SourceEntry existing : merged) {
                    if (existing.id.equals(id)) {
                        missing = false;
                        break;
                    }
                }
                if (missing) {
                    merged.add(SourceEntry.copy(incoming, null, null, null, id, false, 119));
                }

                mutableSet.add(id);
            }
            JSONArray jSONArray = new JSONArray();
            // Only id, name, mode, url and localText are written in this mode.
            for (SourceEntry entry : merged) {
                jSONArray.put(new JSONObject().put("id", entry.id).put("name", entry.name).put("mode", entry.mode).put("url", entry.url).put("localText", entry.localText));
            }
            SharedPreferences.Editor edit = sharedPreferences2.edit().putString(str, jSONArray.toString());
            // Playlist flags change only for a non-empty transfer, and no content epoch is written
            // in this mode.
            if (!list.isEmpty()) {
                edit.putBoolean("multi_playlist_enabled_v1", true).putStringSet("multi_playlist_ids_v1", mutableSet).putBoolean("transfer_download_pending", true);
            }
            if (!edit.commit()) {
                return false;
            }

            // Only the pending key is removed here; the other transfer keys are not touched.
            return sharedPreferences.edit().remove("transfer_sources_pending").commit();
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns the interceptor-wrapped form of a ResumableImpl, building it once from the context's
     * INTERCEPTOR, or the continuation itself when there is none, and caching it in intercepted so
     * later calls return the same object. Any other Resumable comes back unchanged.
     */
    public static Resumable intercepted(Resumable continuation) {
        ResumableImpl continuationImpl;
        if (continuation instanceof ResumableImpl) {
            continuationImpl = (ResumableImpl) continuation;
        } else {
            continuationImpl = null;
        }

        if (continuationImpl != null) {
            continuation = continuationImpl.intercepted;
            if (continuation == null) {
                CoroutineCtx context = continuationImpl.context;
                ResumeInterceptor interceptor = (ResumeInterceptor) context.get(ContextKeys.INTERCEPTOR);
                Resumable intercepted;
                if (interceptor != null) {
                    intercepted = new InterceptedContinuation(interceptor, continuationImpl);
                } else {
                    intercepted = continuationImpl;
                }
                continuationImpl.intercepted = intercepted;
                return intercepted;
            }
        }
        return continuation;
    }

    public static boolean isEndTag(XmlPullParser parser, String name) throws XmlPullParserException {
        // Event type 3 is END_TAG in XmlPullParser; names compare case-sensitively.
        return parser.getEventType() == 3 && parser.getName().equals(name);
    }

    public static boolean isNormal(double v) {
        // getExponent gives 1024 only for NaN and infinities, so every finite value passes, zero
        // and subnormals included.
        return Math.getExponent(v) <= 1023;
    }

    public static boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
        // Event type 2 is START_TAG in XmlPullParser.
        return parser.getEventType() == 2 && parser.getName().equals(name);
    }

    public static int maskedMerge(int current, int bits, int mask) {
        // Keeps current's bits outside mask and takes bits' bits inside it: mask 0x0F, current
        // 0xA3 and bits 0x05 give 0xA5.
        return (current & (mask ^ (-1))) | (bits & mask);
    }

    /**
     * Fills width, height and rotation in metadata from the first track whose MIME type starts
     * with "image/", using rawWidth and rawHeight and a rotation of 0 when rotation-degrees is
     * absent. Later tracks are ignored; with no image track, or on any exception, which is logged,
     * metadata is left unchanged.
     */
    public static void readHeifMetadata(ImageMetadata metadata, MediaExtractor mediaExtractor) {
        try {
            int trackCount = mediaExtractor.getTrackCount();
            int rotation = 0;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString("mime");
                if (mime != null && mime.startsWith("image/")) {
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees");
                    }
                    int width = metadata.rawWidth;
                    int height = metadata.rawHeight;
                    if (rotation == 90 || rotation == 270) {
                        int swap = height;
                        height = width;
                        width = swap;
                    }
                    metadata.width = width;
                    metadata.height = height;
                    metadata.rotation = rotation;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e);
        }
    }

    /**
     * Maps a 4-bit type to a size: 1 is 192, 2 to 5 give 576, 1152, 2304 and 4608, 8 to 15 give
     * 256 up to 32768, and 0 gives -1. Types 6 and 7 read one or two more bytes from reader and
     * add 1, so they advance its position.
     */
    public static int readSizeForType(int type, BitReader reader) {
        switch (type) {
            case 1:
                return 192;
            case 2:
            case 3:
            case 4:
            case 5:
                return 576 << (type - 2);
            case 6:
                return reader.readUnsignedByte() + 1;
            case 7:
                return reader.readUnsignedShort() + 1;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return 256 << (type - 8);
            default:
                return -1;
        }
    }

    /**
     * Saves the package's lastUpdateTime for installProfile's skip check; a write failure is
     * ignored, which only means the next run installs again.
     */
    public static void writeLastUpdateTime(PackageInfo packageInfo, File file) {
        File lastUpdateFile = new File(file, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(lastUpdateFile))) {
            dataOutputStream.writeLong(packageInfo.lastUpdateTime);
        } catch (IOException ignore) {
        }
    }

    /**
     * Throws throwable as it is; because T is inferred as unchecked at the call site, checked
     * exceptions need no declaration. It never returns normally, and callers write throw in front
     * only for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public abstract List select(List list, String str);

    /**
     * Builds a HeaderList from alternating names and values after trimming each string and
     * checking the characters of every pair. The array is cloned, so the caller's copy keeps its
     * untrimmed strings, e.g. ("Accept", " text/html ") stores "text/html". An odd count or a null
     * entry goes to Log2.require.
     */
    public static HeaderList headersOf(String... namesAndValues) {
        try {
            if (namesAndValues.length % 2 == 0) {
                String[] trimmed = (String[]) namesAndValues.clone();
                int length = trimmed.length;
                for (int i = 0; i < length; i++) {
                    String str = trimmed[i];
                    if (str != null) {
                        trimmed[i] = StringUtils.trim(str).toString();
                    } else {
                        Log2.require("Headers cannot be null");
                        return null;
                    }
                }
                // The index of the last name: 4 strings give 2, and an empty array gives -1, so
                // the check loop is skipped.
                int lastInRange = lastInRange(0, trimmed.length - 1, 2);
                if (lastInRange >= 0) {
                    int index = 0;
                    while (true) {
                        String headerName = trimmed[index];
                        String headerValue = trimmed[index + 1];
                        checkHeaderName(headerName);

                        checkHeaderValue(headerValue, headerName);
                        if (index == lastInRange) {
                            break;
                        }
                        index += 2;
                    }
                }
                return new HeaderList(trimmed);
            }
            Log2.require("Expected alternating header names and values");
            return null;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }
}
