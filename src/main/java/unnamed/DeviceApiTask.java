/*
 * Runs one device-service request selected by `kind` and returns its outcome, usually as a
 * `World4KDeviceApi.Result` holding a success flag, a message and a data string. Routes 1 and 2 forward caller
 * JSON to fixed endpoints, adding the stored device id and token. Route 3 transfers an activation
 * and persists the server receipt. Other values register a new identity and store its credentials.
 * The registration and transfer routes hold the `DeviceRegistrar.sharedInstance20` monitor so they
 * never interleave with each other. `execute` rethrows any uncaught throwable unchanged, checked
 * ones included.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymevia.player.ActivationTransfer;
import com.cymevia.player.ActivationTransferKt;
import com.cymevia.player.ActivationTransferReceipt;
import com.cymevia.player.BoundedApiResponse;
import com.cymevia.player.DeviceMacIdentity;
import com.cymevia.player.DeviceRecoveryState;
import com.cymevia.player.ErrorWrapper;
import com.cymevia.player.MethodCall;
import com.cymevia.player.StableDeviceIdentity;
import com.cymevia.player.World4KDeviceApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries one call's inputs; `execute` reads `kind` once and takes exactly one route,
 * so an instance is not reused for another operation.
 */
public final class DeviceApiTask {
    /**
     * 0 delegates to `callDeviceApi`, 1 is lookup/trending, 2 is subtitles, 3 is `transferDevice`,
     * and every other value falls to the default registration route.
     */
    public final int kind;
    public final Context context;
    /**
     * Supplies named arguments; most string arguments read from it are replaced with an empty
     * string when absent, so later concatenation and JSON fields never see null.
     */
    public final MethodCall params;

    public DeviceApiTask(Context context, MethodCall params, int kind) {
        this.kind = kind;
        this.context = context;
        this.params = params;
    }

    /**
     * Declared return type is `Object`, but every path either returns a `World4KDeviceApi.Result` or throws.
     * Work runs in a fixed order: register, back up sources, back up recovery state, obtain the
     * token, derive a request id, then POST. An earlier failure returns before any network request
     * is sent.
     */
    private final Object transferDevice() throws IOException, NoSuchAlgorithmException, JSONException {
        Context context = this.context;
        MethodCall params = this.params;
        DeviceRegistrar registrar = DeviceRegistrar.sharedInstance20;
        String restoreKey = (String) params.getArgument("restoreKey");
        if (restoreKey == null) {
            restoreKey = "";
        }
        String sourceMac = (String) params.getArgument("sourceMac");
        if (sourceMac == null) {
            sourceMac = "";
        }
        // Holding the registrar monitor for the whole transfer keeps the register, backup and
        // preference writes below from overlapping with the default registration route, which
        // locks the same object.
        synchronized (registrar) {
            World4KDeviceApi.Result registration = registrar.register(context);
            if (!registration.getSuccess()) {
                return new World4KDeviceApi.Result(false, registration.getMessage(), "");
            }
            // Both backups must succeed before the transfer request. A failure returns a distinct
            // message telling the user which part to retry.
            if (!registrar.backupSourcesSnapshot(context)) {
                return new World4KDeviceApi.Result(false, "Could not sync this device playlists. Please retry", "");
            }
            if (!registrar.backupRecoveryState(context)) {
                return new World4KDeviceApi.Result(false, "Could not save this device Favorites and History. Please retry before transferring.", "");
            }
            String deviceId = DeviceRegistrar.getDeviceId(context);
            String deviceToken = DeviceRegistrar.readDeviceSecret(context);
            // The token is read after `register`, so a device that registered just above can still
            // proceed. A null token returns unauthorized without contacting the transfer endpoint.
            if (deviceToken == null) {
                return new World4KDeviceApi.Result(false, "Transfer was not authorized", "");
            }
            SharedPreferences devicePrefs = context.getSharedPreferences("world4k_panel_device", 0);
            String requestId;
            try {
                // The seed joins the two arguments with a colon. With both absent the seed is ":",
                // because missing values were normalised to empty strings. Any exception here
                // becomes a save-failure result.
                requestId = ActivationTransfer.INSTANCE.requestId(devicePrefs, sourceMac + ":" + restoreKey);
            } catch (Exception exception) {
                return new World4KDeviceApi.Result(false, "Could not save transfer. Please retry", "");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("https://device-api.example/device-api/transfer")
                    .openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                // Redirects are not followed, so a 3xx reply counts as a non-2xx code below and
                // takes the error path.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // `content_epoch` falls back to 0 when the device preferences have never stored
                // one.
                JSONObject body = new JSONObject().put("schema_version", 3).put("identity_version", 4)
                        .put("content_epoch", devicePrefs.getLong("content_epoch", 0L))
                        .put("request_id", requestId).put("source_mac", sourceMac).put("device_id", deviceId)
                        .put("token", deviceToken).put("restore_key", restoreKey);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    // On a write failure the stream is closed with the failure attached as
                    // suppressed and the original is rethrown. On success it is closed normally
                    // just after.
                    byte[] byArray = body.toString().getBytes(Charsets.UTF_8);
                    outputStream.write(byArray);
                } catch (Throwable throwable) {
                    CloseableKt.closeFinally(outputStream, throwable);
                    throw throwable;
                }
                outputStream.close();
                int responseCode = connection.getResponseCode();
                InputStream inputStream;
                // Only 2xx reads the normal stream. Any other code uses the error stream, which
                // `HttpURLConnection` may return as null when there is no body.
                if (200 <= responseCode && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                String responseText = null;
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        char[] buffer = new char[8192];
                        StringBuilder builder = new StringBuilder();
                        int read;
                        while ((read = reader.read(buffer)) >= 0) {
                            // Refuse responses longer than 2,000,000 characters
                            if (builder.length() + read > 2000000) {
                                // The check runs before appending. With 1,995,000 chars buffered
                                // and a read of 8,192, the total is 2,003,192, so the loop throws.
                                // The catch at 165 then turns that into the generic transfer
                                // failure.
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            builder.append(buffer, 0, read);
                        }
                        responseText = builder.toString();
                    } catch (Throwable throwable) {
                        CloseableKt.closeFinally(reader, throwable);
                        throw throwable;
                    }
                    reader.close();
                }
                // A null stream leaves `responseText` null. It becomes empty, so the JSON parse
                // below fails and the error code falls back to empty.
                if (responseText == null) {
                    responseText = "";
                }
                if (200 > responseCode || responseCode >= 300) {
                    Object errorCode;
                    try {
                        // `optString` yields an empty string when the key is missing. Unparsable
                        // text is captured as an `ErrorWrapper` and also mapped to empty, so
                        // `errorMessage` always receives a non-null code with the HTTP status.
                        errorCode = new JSONObject(responseText).optString("error_code");
                    } catch (Throwable throwable) {
                        errorCode = new ErrorWrapper(throwable);
                    }
                    if (errorCode instanceof ErrorWrapper) {
                        errorCode = "";
                    }
                    return new World4KDeviceApi.Result(false, ActivationTransfer.INSTANCE.error(responseCode, (String) errorCode), "");
                }
                ActivationTransferReceipt receipt;
                try {
                    // The parser receives the request id and device id it was sent with. Any
                    // exception it raises is reported as an incomplete response instead of a
                    // generic failure.
                    receipt = ActivationTransferKt.parseActivationTransfer(responseText, requestId, deviceId);
                } catch (Exception exception) {
                    return new World4KDeviceApi.Result(false, "Transfer response is incomplete. Please retry", "");
                }
                // The recovery payload is stored only in encrypted form. The pair's key goes to
                // `recovery_iv` and its value to `recovery_data`.
                kotlin.Pair<String, String> recovery = DeviceRegistrar.encryptWithKeystore(receipt.getRestoreKey());
                // `commit` writes synchronously and reports success. A false result skips the copy
                // and status steps and reaches the save-failure return at 164. The pending flags
                // and the completed request id are written in the same batch as the receipt.
                if (devicePrefs.edit().putString("server_mac", receipt.getMac())
                        .putString("server_device_key", receipt.getDeviceKey())
                        .putString("recovery_iv", recovery.getFirst())
                        .putString("recovery_data", recovery.getSecond())
                        .putString("status_json",
                                new JSONObject().put("status", receipt.getStatus()).put("expires", receipt.getExpires())
                                        .put("activated_at", receipt.getActivatedAt()).toString())
                        .putLong("status_checked_at", System.currentTimeMillis())
                        .remove("status_error").putString("transfer_sources_pending", receipt.getSources())
                        .putBoolean("transfer_replace_sources", true)
                        .putLong("transfer_content_epoch", receipt.getContentEpoch())
                        .putString("transfer_completed_id", requestId)
                        .putBoolean("recovery_restore_pending", true).commit()) {
                    SharedPreferences appPrefs = context.getSharedPreferences("world4k", 0);
                    // The transfer counts as saved only when the device preferences were also
                    // copied into the app preferences. Otherwise the save-failure message is
                    // returned even though the device file was already committed.
                    if (ActivationTransferKt.importTransferredSources(devicePrefs, appPrefs)) {
                        // The two transfer keys are removed only after both the commit and the
                        // copy succeed. If either step fails they remain in place.
                        devicePrefs.edit().remove("transfer_key_hash").remove("transfer_request_id").commit();
                        // The status refresh runs after everything is persisted. Its failure does
                        // not undo the transfer; it only changes the returned message.
                        World4KDeviceApi.Result status = DeviceRegistrar.requestDeviceApi(registrar, context, "status", null, null, 28);
                        // On success the caller gets the status payload as data. On failure the
                        // status message is appended to the reconnect hint, and data stays empty.
                        return status.getSuccess()
                                ? new World4KDeviceApi.Result(true, "Activation and saved content recovered", status.getJson())
                                : new World4KDeviceApi.Result(false, "Activation transferred; reconnect to finish recovering saved content. "
                                        + status.getMessage(), "");
                    }
                }
                return new World4KDeviceApi.Result(false, "Could not save transfer. Please retry", "");
            } catch (Exception exception) {
                return new World4KDeviceApi.Result(false, "Transfer failed. Please retry", "");
            } finally {
                connection.disconnect();
            }
        }
    }

    public final Object execute() {
        try {
            switch (this.kind) {
                case 0: {
                    Context context = this.context;
                    MethodCall params = this.params;
                    DeviceRegistrar registrar = DeviceRegistrar.sharedInstance20;
                    String action = (String) params.getArgument("action");
                    if (action == null) {
                        action = "";
                    }
                    String code = (String) params.getArgument("code");
                    if (code == null) {
                        code = "";
                    }
                    // Unlike the string arguments, `online` is not defaulted and may reach
                    // `callDeviceApi` as null.
                    Boolean online = (Boolean) params.getArgument("online");
                    String presence = (String) params.getArgument("presence");
                    if (presence == null) {
                        presence = "";
                    }
                    return registrar.callDeviceApi(context, action, code, online, presence);
                }
                case 1: {
                    Context context = this.context;
                    MethodCall params = this.params;
                    String action = (String) params.getArgument("action");
                    if (action == null) {
                        action = "";
                    }
                    String data = (String) params.getArgument("data");
                    // Missing `data` becomes an empty object. Malformed `data` throws here,
                    // outside the request's try, so it escapes `execute` instead of becoming an
                    // `World4KDeviceApi.Result`.
                    JSONObject request = new JSONObject(data == null ? "{}" : data);
                    World4KDeviceApi.Result result;
                    // Only the two listed actions are accepted. Anything else, including an empty
                    // action, returns "Unsupported action" without touching the network or
                    // credentials.
                    if (!SetsKt.setOf(new String[]{"lookup", "trending"}).contains(action)) {
                        result = new World4KDeviceApi.Result(false, "Unsupported action", "");
                    } else {
                        String deviceToken = DeviceRegistrar.readDeviceSecret(context);
                        if (deviceToken == null) {
                            result = new World4KDeviceApi.Result(false, "UNAUTHORIZED", "");
                        } else {
                            // Re-parsing `request.toString()` builds a separate object. `put`
                            // replaces any `device_id` or `token` the caller supplied with the
                            // stored values.
                            JSONObject body = new JSONObject(request.toString())
                                    .put("device_id", DeviceRegistrar.getDeviceId(context))
                                    .put("token", deviceToken);
                            HttpURLConnection connection = (HttpURLConnection) new URL(
                                    "https://device-api.example/device-api/tmdb/".concat(action)).openConnection();
                            try {
                                connection.setRequestMethod("POST");
                                connection.setDoOutput(true);
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(20000);
                                connection.setInstanceFollowRedirects(false);
                                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                connection.setRequestProperty("Accept", "application/json");
                                OutputStream outputStream = connection.getOutputStream();
                                try {
                                    byte[] byArray = body.toString().getBytes(Charsets.UTF_8);
                                    outputStream.write(byArray);
                                } catch (Throwable throwable) {
                                    CloseableKt.closeFinally(outputStream, throwable);
                                    throw throwable;
                                }
                                outputStream.close();
                                int responseCode = connection.getResponseCode();
                                // 2xx responses read the normal stream and others read the error
                                // stream, which may be null; a null stream yields an empty body.
                                InputStream stream = 200 <= responseCode && responseCode < 300
                                        ? connection.getInputStream()
                                        : connection.getErrorStream();
                                String responseText;
                                if (stream == null) {
                                    responseText = "";
                                } else {
                                    try {
                                        // The second argument differs per route: 600000 here and
                                        // 3000000 in the subtitle route.
                                        responseText = BoundedApiResponse.read(stream, 600000);
                                    } catch (Throwable throwable) {
                                        CloseableKt.closeFinally(stream, throwable);
                                        throw throwable;
                                    }
                                    stream.close();
                                }
                                if (200 <= responseCode && responseCode < 300) {
                                    result = new World4KDeviceApi.Result(true, "", responseText);
                                } else {
                                    Object error;
                                    try {
                                        // The server's `error` field is preferred. A missing field
                                        // yields the fixed failure code, and so does unparsable
                                        // text via the `ErrorWrapper` branch.
                                        error = new JSONObject(responseText).optString("error", "TMDB_FAILED");
                                    } catch (Throwable throwable) {
                                        error = new ErrorWrapper(throwable);
                                    }
                                    if (error instanceof ErrorWrapper) {
                                        error = "TMDB_FAILED";
                                    }
                                    result = new World4KDeviceApi.Result(false, (String) error, "");
                                }
                            } catch (Exception exception) {
                                // Connection, write and read errors, including any thrown after
                                // closing the stream with suppression, collapse into the same
                                // fixed failure code.
                                result = new World4KDeviceApi.Result(false, "TMDB_FAILED", "");
                            } finally {
                                connection.disconnect();
                            }
                        }
                    }
                    return result;
                }
                case 2: {
                    Context context = this.context;
                    MethodCall params = this.params;
                    String action = (String) params.getArgument("action");
                    if (action == null) {
                        action = "";
                    }
                    String data = (String) params.getArgument("data");
                    JSONObject request = new JSONObject(data == null ? "{}" : data);
                    World4KDeviceApi.Result result;
                    // Same structure as route 1 but with its own allow-list, endpoint prefix and
                    // failure code.
                    if (!SetsKt.setOf(new String[]{"search", "download"}).contains(action)) {
                        result = new World4KDeviceApi.Result(false, "Unsupported action", "");
                    } else {
                        String deviceToken = DeviceRegistrar.readDeviceSecret(context);
                        if (deviceToken == null) {
                            result = new World4KDeviceApi.Result(false, "UNAUTHORIZED", "");
                        } else {
                            String deviceId = DeviceRegistrar.getDeviceId(context);
                            SharedPreferences devicePrefs = context.getSharedPreferences("world4k_panel_device", 0);
                            // Besides replacing the caller's `device_id` and `token`, this route
                            // adds `content_epoch` from device preferences, defaulting to 0.
                            JSONObject body = new JSONObject(request.toString()).put("device_id", deviceId)
                                    .put("token", deviceToken)
                                    .put("content_epoch", devicePrefs.getLong("content_epoch", 0L));
                            HttpURLConnection connection = (HttpURLConnection) new URL(
                                    "https://device-api.example/device-api/online-subtitles/".concat(action))
                                    .openConnection();
                            try {
                                connection.setRequestMethod("POST");
                                connection.setDoOutput(true);
                                connection.setConnectTimeout(12000);
                                // The read timeout is longer here than in the other routes, 45000
                                // ms against 20000 ms.
                                connection.setReadTimeout(45000);
                                connection.setInstanceFollowRedirects(false);
                                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                connection.setRequestProperty("Accept", "application/json");
                                OutputStream outputStream = connection.getOutputStream();
                                try {
                                    byte[] byArray = body.toString().getBytes(Charsets.UTF_8);
                                    outputStream.write(byArray);
                                } catch (Throwable throwable) {
                                    CloseableKt.closeFinally(outputStream, throwable);
                                    throw throwable;
                                }
                                outputStream.close();
                                int responseCode = connection.getResponseCode();
                                InputStream stream = 200 <= responseCode && responseCode < 300
                                        ? connection.getInputStream()
                                        : connection.getErrorStream();
                                String responseText;
                                if (stream == null) {
                                    responseText = "";
                                } else {
                                    try {
                                        responseText = BoundedApiResponse.read(stream, 3000000);
                                    } catch (Throwable throwable) {
                                        CloseableKt.closeFinally(stream, throwable);
                                        throw throwable;
                                    }
                                    stream.close();
                                }
                                if (200 <= responseCode && responseCode < 300) {
                                    result = new World4KDeviceApi.Result(true, "", responseText);
                                } else {
                                    Object error;
                                    try {
                                        error = new JSONObject(responseText)
                                                .optString("error", "SUBTITLE_DOWNLOAD_FAILED");
                                    } catch (Throwable throwable) {
                                        error = new ErrorWrapper(throwable);
                                    }
                                    if (error instanceof ErrorWrapper) {
                                        error = "SUBTITLE_DOWNLOAD_FAILED";
                                    }
                                    result = new World4KDeviceApi.Result(false, (String) error, "");
                                }
                            } catch (Exception exception) {
                                result = new World4KDeviceApi.Result(false, "SUBTITLE_DOWNLOAD_FAILED", "");
                            } finally {
                                connection.disconnect();
                            }
                        }
                    }
                    return result;
                }
                case 3:
                    // The transfer has its own method; whatever it returns or throws passes
                    // straight through.
                    return this.transferDevice();
                // Any `kind` not matched above, negative values included, performs a fresh
                // registration.
                default: {
                    Context context = this.context;
                    MethodCall params = this.params;
                    DeviceRegistrar registrar = DeviceRegistrar.sharedInstance20;
                    String mac = (String) params.getArgument("mac");
                    if (mac == null) {
                        mac = "";
                    }
                    String deviceKey = (String) params.getArgument("deviceKey");
                    if (deviceKey == null) {
                        deviceKey = "";
                    }
                    String restoreKey = (String) params.getArgument("restoreKey");
                    if (restoreKey == null) {
                        restoreKey = "";
                    }
                    World4KDeviceApi.Result result;
                    // The same registrar monitor as the transfer is held through the POST and the
                    // credential writes, so the two flows cannot run at once.
                    synchronized (registrar) {
                        // Fresh random token for the new registration
                        byte[] tokenBytes = new byte[32];
                        // The token sent is generated locally. The token saved later is the
                        // `device_token` from the response, not this one.
                        new SecureRandom().nextBytes(tokenBytes);
                        String token = ArraysKt.joinToString(tokenBytes, "", "", "", -1, "...", b -> String.format("%02x", b & 0xff));
                        // A new random device id is sent on every call, while the current id and
                        // token go separately under `current_device_id` and `current_token`.
                        JSONObject registration = new JSONObject().put("device_id", UUID.randomUUID().toString())
                                .put("token", token)
                                .put("mac", DeviceMacIdentity.INSTANCE.virtualMac(StableDeviceIdentity.INSTANCE.installation(context)))
                                .put("platform", "android");
                        // The three legacy fields are trimmed before sending; absent arguments
                        // were already turned into empty strings.
                        JSONObject request = StableDeviceIdentity.INSTANCE.append(context, registration)
                                .put("legacy_recovery",
                                        new JSONObject().put("mac", StringsKt.trim(mac).toString())
                                                .put("device_key", StringsKt.trim(deviceKey).toString())
                                                .put("restore_key", StringsKt.trim(restoreKey).toString()))
                                .put("current_device_id", DeviceRegistrar.getDeviceId(context));
                        String currentToken = DeviceRegistrar.readDeviceSecret(context);
                        // A missing stored token is sent as an empty string, not omitted or null.
                        JSONObject body = request.put("current_token", currentToken == null ? "" : currentToken);
                        result = DeviceRecoveryState.INSTANCE.post(context, "register", body, 16000);
                        if (result.getSuccess()) {
                            // `getString` throws `JSONException` when either field is missing.
                            // That exception escapes `execute` and is not returned as a failed
                            // `World4KDeviceApi.Result`.
                            JSONObject response = new JSONObject(result.getJson());
                            String deviceId = response.getString("device_id");
                            String deviceToken = response.getString("device_token");
                            Object parsedId;
                            try {
                                parsedId = UUID.fromString(deviceId);
                            } catch (Throwable throwable) {
                                parsedId = new ErrorWrapper(throwable);
                            }
                            // Credentials are saved only when the id parses as a UUID and the
                            // token matches exactly 64 characters of 0-9 and a-f. A token with an
                            // uppercase letter, or of length 63, fails and reaches the throw at
                            // 422.
                            if (!(parsedId instanceof ErrorWrapper)) {
                                Pattern pattern = Pattern.compile("[0-9a-f]{64}");
                                if (pattern.matcher(deviceToken).matches()) {
                                    DeviceRegistrar.saveCredentials(context, deviceId, deviceToken);
                                    String registrationMac = response.optString("mac");
                                    // A blank `mac` is treated like a missing one, so only a
                                    // non-blank value is written.
                                    if (StringsKt.isBlank(registrationMac)) {
                                        registrationMac = null;
                                    }
                                    if (registrationMac != null) {
                                        // `apply` writes asynchronously. The flag below uses
                                        // `commit`, so the code can check that it was stored.
                                        context.getSharedPreferences("world4k_panel_device", 0).edit()
                                                .putString("native_registration_mac", registrationMac).apply();
                                    }
                                    // A failed synchronous write of the restore flag throws
                                    // instead of returning, even though credentials were already
                                    // saved at 406.
                                    if (!context.getSharedPreferences("world4k_panel_device", 0).edit()
                                            .putBoolean("recovery_restore_pending", true).commit()) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    // After a successful registration the caller receives the
                                    // status request's result, not the registration response.
                                    return DeviceRegistrar.requestDeviceApi(registrar, context, "status", null, null, 28);
                                }
                            }
                            // Reached when either validation fails. The exception leaves `execute`
                            // instead of producing a failed `World4KDeviceApi.Result`, and nothing has been
                            // saved.
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    // Only a failed registration POST reaches here; its result is returned
                    // unchanged.
                    return result;
                }
            }
        } catch (Throwable thrown) {
            // `sneakyThrow` never returns, so this `throw` is never executed. It only lets the
            // compiler treat the branch as ending.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is erased, so the cast does nothing at run time. The original
        // throwable, checked or unchecked, propagates with its type intact.
        throw (T) thrown;
    }
}
