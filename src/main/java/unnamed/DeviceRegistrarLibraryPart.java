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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceRegistrarLibraryPart implements yc, td0, b30, j30, ei, i30, k6, vc {

    /**
     * Builds one byte from each pair of hex characters; odd-length input is reported through mj.e
     * and returns null instead of throwing. For a 6-character string the array holds 3 bytes, with
     * character 2i giving the upper four bits of byte i and character 2i+1 the lower four.
     */
    public static v7 hexToByteString(String hex) {
        if (hex.length() % 2 != 0) {
            mj.e("Unexpected hex string: ".concat(hex));
            return null;
        }
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            int charIndex = index * 2;
            // The first character's value is shifted left by 4 before the second is added, so the
            // pair fills the high nibble then the low nibble of the byte.
            bytes[index] = (byte) ((s6.a(hex.charAt(charIndex)) << 4) + s6.a(hex.charAt(charIndex + 1)));
        }
        return new v7(bytes);
    }

    /**
     * The encoded bytes and the source text are both kept on the returned value, the text in field
     * l.
     */
    public static v7 fromUtf8String(String text) {
        v7 byteString = new v7(text.getBytes(l9.a));
        byteString.l = text;
        return byteString;
    }

    /**
     * Searches the base APK and any split APKs, in the order getApkPaths gives, for
     * lib/<abi>/<libraryName>, trying the ABIs in the order of the abis array so an earlier ABI
     * wins over a later one. The returned o2 holds the still-open ZipFile and its entry, so the
     * caller owns closing that file; a null result means no APK contains the library.
     */
    public static o2 findNativeLibrary(Context context, String[] abis, String libraryName, g1 logger) {
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            ZipFile zipFile = null;
            // Opening the APK can fail transiently, so it is retried a few times
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    zipFile = new ZipFile(new File(apkPath), 1);
                    break;
                } catch (IOException ignored) {
                }
            }
            // If all five open attempts failed, this APK is skipped and the search moves on to the
            // next path.
            if (zipFile != null) {
                for (int pass = 0; pass < 5; pass++) {
                    for (String abi : abis) {
                        // For abi "arm64-v8a" and library "libx.so" on a system whose separator is
                        // '/', the entry looked up is "lib/arm64-v8a/libx.so".
                        String entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                        logger.h("Looking for %s in APK %s...", new Object[]{entryPath, apkPath});
                        ZipEntry entry = zipFile.getEntry(entryPath);
                        if (entry != null) {
                            // The zip file is handed over open, because the entry is only readable
                            // while its file stays open.
                            o2 found = new o2(0, (char) 0);
                            found.k = zipFile;
                            found.l = entry;
                            return found;
                        }
                    }
                }
                // Only an APK that held no match is closed here; close failures are ignored so the
                // search continues with the next APK.
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * With tunneling the result is a fixed set of attributes built here, so the passed attributes
     * are ignored; without it the attributes come from field k of attributes.a().
     */
    public static AudioAttributes buildAudioAttributes(v3 attributes, boolean tunneling) {
        if (tunneling) {
            return new AudioAttributes.Builder().setContentType(3).setFlags(16).setUsage(1).build();
        }
        return (AudioAttributes) attributes.a().k;
    }

    /**
     * Maps each supported code to a fixed value and throws IllegalArgumentException for any other
     * code. Several codes share a value: 8 and 30 both give 2250000, and 6 and 18 both give
     * 768000. Codes such as 13 or 19 reach the default branch and throw.
     */
    public static int maxBitrateFor(int i) {
        if (i == 20) {
            return 63750;
        }
        if (i == 30) {
            return 2250000;
        }
        // Each negated test falls through to the return after its block: 5 skips everything and
        // returns 80000, 6 returns 768000, 9 returns 40000, 11 returns 16000 and 12 returns 7000.
        if (i != 5) {
            if (i != 6) {
                if (i == 7) {
                    return 192000;
                }
                if (i == 8) {
                    return 2250000;
                }
                if (i != 9) {
                    if (i == 10) {
                        return 100000;
                    }
                    if (i != 11) {
                        if (i != 12) {
                            switch (i) {
                                case 14:
                                    return 3062500;
                                case 15:
                                    return 8000;
                                case 16:
                                    return 256000;
                                case 17:
                                    return 336000;
                                case 18:
                                    return 768000;
                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                        return 7000;
                    }
                    return 16000;
                }
                return 40000;
            }
            return 768000;
        }
        return 80000;
    }

    /**
     * Collects every ABI directory name under which the library appears in any of the app's APKs.
     * Duplicates across APKs collapse in the set, so the order of the returned array is not
     * defined, and an APK that cannot be read is skipped.
     */
    public static String[] listLibraryAbis(Context context, String libraryName) {
        // The capture group excludes the separator, so only entries directly under lib/<abi>/
        // match; lib/a/b/<libraryName> would not.
        Matcher matcher = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName).matcher("");
        HashSet abis = new HashSet();
        for (String apkPath : getApkPaths(context)) {
            try (ZipFile zipFile = new ZipFile(new File(apkPath), 1)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry nextElement = entries.nextElement();
                    // One matcher is reused and reset per entry name rather than compiling a new
                    // one for every entry.
                    matcher.reset(nextElement.getName());
                    if (matcher.matches()) {
                        abis.add(matcher.group(1));
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return (String[]) abis.toArray(new String[abis.size()]);
    }

    /**
     * Returns false for the eight listed connection-level header names, compared
     * case-insensitively, and true for every other name; a null name returns true because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isEndToEndHeader(String name) {
        return !"Connection".equalsIgnoreCase(name) && !"Keep-Alive".equalsIgnoreCase(name)
                && !"Proxy-Authenticate".equalsIgnoreCase(name) && !"Proxy-Authorization".equalsIgnoreCase(name)
                && !"TE".equalsIgnoreCase(name) && !"Trailers".equalsIgnoreCase(name)
                && !"Transfer-Encoding".equalsIgnoreCase(name) && !"Upgrade".equalsIgnoreCase(name);
    }

    /**
     * Returns the base APK path first, followed by any split APK paths; with two splits the result
     * holds three paths, with none it holds just the base path.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        String[] paths = new String[splitSourceDirs.length + 1];
        paths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
        return paths;
    }

    public static final v9 newCipherSuite(DeviceRegistrar registrar, String javaName) {
        // The new suite is registered under javaName in the shared v9.d map, replacing any earlier
        // entry with that name.
        v9 cipherSuite = new v9(javaName);
        v9.d.put(javaName, cipherSuite);
        return cipherSuite;
    }

    public static final ma0 clearResponseBody(ma0 response) {
        // A null response passes through unchanged; a response whose field p is set is rebuilt
        // through its builder with field g cleared.
        if ((response != null ? response.p : null) != null) {
            la0 builder = response.h();
            builder.g = null;
            response = builder.a();
        }
        return response;
    }

    /**
     * Returns the cached suite for a name, creating and caching one on a miss; synchronized so two
     * lookups cannot insert different suites for one name.
     */
    public synchronized v9 getCipherSuite(String javaName) {
        LinkedHashMap suites = v9.d;
        v9 cipherSuite = (v9) suites.get(javaName);
        // On a miss the name is tried with its first four characters swapped between TLS_ and
        // SSL_: a missing "TLS_RSA_WITH_AES_128_CBC_SHA" is looked up as
        // "SSL_RSA_WITH_AES_128_CBC_SHA".
        if (cipherSuite == null) {
            // Look the suite up under its other prefix as well
            cipherSuite = (v9) suites.get(tf0.X(javaName, "TLS_", false) ? "SSL_".concat(javaName.substring(4))
                    : tf0.X(javaName, "SSL_", false) ? "TLS_".concat(javaName.substring(4)) : javaName);
            if (cipherSuite == null) {
                cipherSuite = new v9(javaName);
            }
            // Whatever was found or created is stored under the requested name, so the next lookup
            // hits the map directly.
            suites.put(javaName, cipherSuite);
        }
        return cipherSuite;
    }

    /**
     * Builds an AudioTrack from the encoding, sample rate, channel mask, buffer size and tunneling
     * flag in config, with attributes from buildAudioAttributes.
     */
    public AudioTrack createAudioTrack(k0 config, v3 attributes, int sessionId) {
        boolean tunneling = config.d;
        int encoding = config.a;
        int channelConfig = config.c;
        int sampleRate = config.b;
        int sdkInt = lk0.a;
        // At level 23 and above, taken from lk0.a, the builder API is used, and at 29 and above
        // a2.l also receives config.e; below 23 the older constructor gets the same attributes,
        // format, buffer size and session id.
        if (sdkInt >= 23) {
            AudioFormat format = lk0.o(sampleRate, channelConfig, encoding);
            AudioAttributes audioAttributes = buildAudioAttributes(attributes, tunneling);
            AudioTrack.Builder builder = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(format)
                    .setTransferMode(1).setBufferSizeInBytes(config.f).setSessionId(sessionId);
            if (sdkInt >= 29) {
                a2.l(builder, config.e);
            }
            return builder.build();
        }
        return new AudioTrack(buildAudioAttributes(attributes, tunneling), lk0.o(sampleRate, channelConfig, encoding), config.f, 1, sessionId);
    }

    public boolean isMetadataMime(cp format) {
        String mimeType = format.n;
        // Accepts the same five MIME types that createDecoder handles, so the two lists must
        // change together; a null type returns false.
        return "application/id3".equals(mimeType) || "application/x-emsg".equals(mimeType) || "application/x-scte35".equals(mimeType) || "application/x-icy".equals(mimeType) || "application/vnd.dvb.ait".equals(mimeType);
    }

    /**
     * True when tf0.X accepts the socket's class name against this package prefix.
     */
    @Override
    public boolean a(SSLSocket socket) {
        return tf0.X(socket.getClass().getName(), "com.google.android.gms.org.conscrypt.", false);
    }

    /**
     * A null message encodes to null; a string is wrapped in JSON quotes so it forms a JSON string
     * literal, and any other value is written with toString after ze.I.
     */
    @Override
    public ByteBuffer b(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = ze.I(message);
        if (wrapped instanceof String) {
            return kf0.c(JSONObject.quote((String) wrapped));
        }
        return kf0.c(wrapped.toString());
    }

    /**
     * Walks up the socket's class chain to the first class whose simple name is OpenSSLSocketImpl
     * and builds a k2 for it; an AssertionError is thrown if no such class exists.
     */
    @Override
    public ud0 c(SSLSocket socket) throws NoSuchMethodException {
        Class current;
        Class socketClass = current = socket.getClass();
        while (!current.getSimpleName().equals("OpenSSLSocketImpl")) {
            current = current.getSuperclass();
            if (current == null) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + socketClass);
            }
        }
        return new k2(current);
    }

    /**
     * A success result is encoded as a one-element JSON array, the form that l decodes as a plain
     * result.
     */
    @Override
    public ByteBuffer d(Object result) {
        JSONArray envelope = new JSONArray().put(ze.I(result));
        if (envelope == null) {
            return null;
        }
        Object wrapped = ze.I(envelope);
        if (wrapped instanceof String) {
            return kf0.c(JSONObject.quote((String) wrapped));
        }
        return kf0.c(wrapped.toString());
    }

    /**
     * An error is encoded as a four-element array: the word "error", the code, a JSON null, and
     * the message.
     */
    @Override
    public ByteBuffer e(String code, String message) {
        JSONArray envelope = new JSONArray().put("error").put(ze.I(code)).put(JSONObject.NULL).put(ze.I(message));
        if (envelope == null) {
            return null;
        }
        Object wrapped = ze.I(envelope);
        if (wrapped instanceof String) {
            return kf0.c(JSONObject.quote((String) wrapped));
        }
        return kf0.c(wrapped.toString());
    }

    /**
     * This error form is a three-element array of code, message and details, matching the
     * three-element branch in l that throws yn.
     */
    @Override
    public ByteBuffer f(String code, String message, Object details) {
        JSONArray envelope = new JSONArray().put(code).put(ze.I(message)).put(ze.I(details));
        if (envelope == null) {
            return null;
        }
        Object wrapped = ze.I(envelope);
        if (wrapped instanceof String) {
            return kf0.c(JSONObject.quote((String) wrapped));
        }
        return kf0.c(wrapped.toString());
    }

    /**
     * Returns its argument unchanged.
     */
    @Override
    public long g(long value) {
        return value;
    }

    /**
     * Decodes one JSON value from the buffer; trailing content such as "1 2" is rejected, and JSON
     * errors are rethrown as IllegalArgumentException. A null buffer decodes to null.
     */
    @Override
    public Object h(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        try {
            String text = kf0.a(buffer);
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Encodes a method call as a JSON object with "method" from field k and "args" from field l,
     * the shape k reads back.
     */
    @Override
    public ByteBuffer i(o2 methodCall) {
        try {
            JSONObject call = new JSONObject();
            call.put("method", (String) methodCall.k);
            call.put("args", ze.I(methodCall.l));
            Object wrapped = ze.I(call);
            if (wrapped instanceof String) {
                return kf0.c(JSONObject.quote((String) wrapped));
            }
            return kf0.c(wrapped.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Returns hk.j for every URL; n below ignores the cookies it is given, so nothing saved
     * through n ever comes back here.
     */
    @Override
    public List j(wt url) {
        return hk.j;
    }

    /**
     * Decodes a method call: the payload must be a JSON object whose "method" is a string. An
     * absent or JSON-null "args" becomes null; anything else, including a null buffer, ends in
     * "Invalid method call".
     */
    @Override
    public o2 k(ByteBuffer buffer) {
        try {
            Object decoded;
            if (buffer == null) {
                decoded = null;
            } else {
                String text = kf0.a(buffer);
                JSONTokener tokener = new JSONTokener(text);
                decoded = tokener.nextValue();
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            }
            Object args = null;
            if (decoded instanceof JSONObject) {
                JSONObject call = (JSONObject) decoded;
                // get throws JSONException when "method" is missing; it surfaces as an "Invalid
                // JSON" IllegalArgumentException.
                Object method = call.get("method");
                Object rawArgs = call.opt("args");
                if (rawArgs != JSONObject.NULL) {
                    args = rawArgs;
                }
                if (method instanceof String) {
                    return new o2(22, (String) method, args);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Decodes a result envelope: a one-element array yields its value, with JSON null turned into
     * null. A three-element array with a string code and a string or null message throws yn
     * carrying code, message and details; ["E","m",null] throws yn("E","m",null). Every other
     * shape is rejected.
     */
    @Override
    public Object l(ByteBuffer buffer) {
        try {
            String text = kf0.a(buffer);
            JSONTokener tokener = new JSONTokener(text);
            Object decoded = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            if (decoded instanceof JSONArray) {
                JSONArray envelope = (JSONArray) decoded;
                Object details = null;
                if (envelope.length() == 1) {
                    Object result = envelope.opt(0);
                    if (result == JSONObject.NULL) {
                        return null;
                    }
                    return result;
                }
                if (envelope.length() == 3) {
                    Object code = envelope.get(0);
                    Object message = envelope.opt(1);
                    if (message == JSONObject.NULL) {
                        message = null;
                    }
                    Object rawDetails = envelope.opt(2);
                    if (rawDetails != JSONObject.NULL) {
                        details = rawDetails;
                    }
                    if (code instanceof String && (message == null || message instanceof String)) {
                        throw new yn((String) code, (String) message, details);
                    }
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public void m(o2 methodCall, h30 result) {
        // Completes every call at once with a null result.
        result.d(null);
    }

    @Override
    public void n(wt url, List cookies) {
    }

    /**
     * Ignores both arguments and does nothing.
     */
    public void onNodeInfo(AccessibilityNodeInfo info, a1 callback) {
    }

    /**
     * Returns a decoder for the five MIME types that isMetadataMime accepts; two of them share the
     * s2 type with different constructor arguments. Any other type, null included, is reported
     * through mj.g and null is returned.
     */
    public s6 createDecoder(cp format) {
        String mimeType = format.n;
        if (mimeType != null) {
            switch (mimeType) {
                case "application/vnd.dvb.ait":
                    return new s2(0);
                case "application/x-icy":
                    return new bu();
                case "application/id3":
                    return new gu(null);
                case "application/x-emsg":
                    return new s2(1);
                case "application/x-scte35":
                    return new de0();
                default:
                    break;
            }
        }
        mj.g(tm.k("Attempted to create decoder for unsupported MIME type: ", mimeType));
        return null;
    }
}
