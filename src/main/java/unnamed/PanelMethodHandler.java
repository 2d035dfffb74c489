/*
 * Routes method calls from a host UI to Android work. One handler class serves five channels,
 * chosen by the integer passed when it is built. Each branch reads call.method and the call
 * arguments. It then either answers the MethodResult at once, parks it on the activity, or hands
 * it to a task on one of the activity's executors, in which case that task gives the answer. The
 * activity is shared state: its executors, main-thread handler, presenceActive, recoverySyncTask,
 * pendingFileResult and updateInfo are read and written here. Two preference files hold device
 * status and app settings. Writes to recovery-related settings mark state dirty and schedule a
 * delayed sync.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.cymevia.player.MainActivity;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * One instance serves one channel, so several instances can exist over the same activity, each
 * with its own mode but sharing that activity's executors and pending-state fields.
 */
public final class PanelMethodHandler implements MethodCallHandler {
    // selects which channel this handler serves
    public final int mode;
    /**
     * Owner of every executor, handler and pending-result field the branches touch; all branches
     * read it through this field rather than a parameter.
     */
    public final MainActivity activity;

    /**
     * Neither value is checked here, so a mode outside 0 to 3 is not rejected and falls into the
     * update branch at dispatch time.
     */
    public PanelMethodHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Dispatches one call by mode and then by method name. A name that no branch knows gets
     * notImplemented, except in mode 3, which sends every call to a task. Checked exceptions from
     * package lookups leave through the throws clause, because the info branch does not catch
     * NameNotFoundException.
     */
    @Override
    public final void handle(final MethodCall call, final MethodResult result) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // Mode 0 handles device panel calls, 1 the settings bridge, 2 test and download calls, 3
        // file tasks, and every other value update calls.
        switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                // Background tasks and preference reads in this branch get the application
                // context, while window, intent and resource work uses the activity itself.
                Context context = activity.getApplicationContext();
                String method = call.method;
                // Only openExternal reads this flag; it starts true and turns false only when
                // starting the viewer throws.
                boolean launched = true;
                // Each case label is the hash of the name confirmed by equals inside it; the
                // equals check is needed because different strings can share a hash, and a hash
                // match with a different name breaks out to notImplemented.
                switch (method.hashCode()) {
                    case -2075272643:
                        if (method.equals("rememberFailure")) {
                            // A missing message is stored as an empty string rather than null, so
                            // status_error is always written, even to clear it.
                            String message = (String) call.argument("message");
                            if (message == null) {
                                message = "";
                            }
                            // The text is cut by StringUtils.take with a limit of 300 and lands in
                            // status_error of the device preferences, which the info branch
                            // returns as statusError; apply writes without waiting for disk.
                            context.getSharedPreferences("world4k_panel_device", 0).edit().putString("status_error", StringUtils.take(message, 300)).apply();
                            result.success(null);
                            return;
                        }
                        break;
                    case -1775187712:
                        if (method.equals("keepAwake")) {
                            Object arguments = call.arguments;
                            // A non-Boolean argument becomes null and is compared with FALSE; the
                            // flag is cleared only on the branch where areEqual reports a match,
                            // so anything else keeps the window awake.
                            Boolean value = arguments instanceof Boolean ? (Boolean) arguments : null;
                            if (!StreamUtils.areEqual(value, Boolean.FALSE)) {
                                activity.getWindow().addFlags(128);
                            } else {
                                activity.getWindow().clearFlags(128);
                            }
                            result.success(null);
                            return;
                        }
                        break;
                    case -1467448438:
                        if (method.equals("pickTextFile")) {
                            // Only one picker request can wait at a time: an earlier waiting
                            // result is answered with error cancelled so its caller still gets a
                            // reply, and then it is replaced by the new result.
                            MethodResult prev = activity.pendingFileResult;
                            if (prev != null) {
                                Map map = Collections.singletonMap("error", "cancelled");
                                prev.success(map);
                            }
                            activity.pendingFileResult = result;
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("*/*");
                            try {
                                // On success the result is not answered here; it stays on
                                // activity.pendingFileResult, tied to request code 4711, until
                                // something answers it.
                                activity.startActivityForResult(intent, 4711);
                                return;
                            } catch (Exception e) {
                                // If no activity can take the intent, the stored result is cleared
                                // before answering, so a later pick does not send cancelled to a
                                // result already answered.
                                activity.pendingFileResult = null;
                                Map map2 = Collections.singletonMap("error", "No file picker on this device");
                                result.success(map2);
                                return;
                            }
                        }
                        break;
                    case -1396673086:
                        if (method.equals("backup")) {
                            // The backup answer comes from BackgroundCheckTask variant 1 on
                            // workExecutor; syncPlaylists below uses variant 0 of the same task on
                            // the same executor.
                            activity.workExecutor.execute(new BackgroundCheckTask(activity, context, result, 1));
                            return;
                        }
                        break;
                    case -1276666629:
                        if (method.equals("presence")) {
                            String state = (String) call.argument("state");
                            // The state string picks one of three paths: start, refresh, or
                            // anything else, which stops.
                            if (state != null && state.equals("start")) {
                                activity.presenceActive = true;
                                PanelSupervisor.INSTANCE.start(context);
                                StatusPollTask syncTask = activity.recoverySyncTask;
                                Handler handler = activity.handler;
                                // presenceActive was set just above, so this check always passes
                                // here. Removing before posting keeps only one pending sync, so
                                // repeated start calls within 750 ms push the sync later instead
                                // of queuing several.
                                if (activity.presenceActive) {
                                    handler.removeCallbacks(syncTask);
                                    handler.postDelayed(syncTask, 750L);
                                }
                            } else if (state != null && state.equals("refresh")) {
                                // The connection is read under the supervisor's lock. Refresh runs
                                // only when a connection exists; otherwise the call does nothing
                                // and still reports success.
                                synchronized (PanelSupervisor.INSTANCE) {
                                    if (PanelSupervisor.connection != null) {
                                        PanelSupervisor.executor.execute(new PanelRefreshTask(context, 2));
                                    }
                                }
                            } else {
                                // Any other state, including a missing one, stops the supervisor;
                                // presenceActive is not cleared on this path.
                                PanelSupervisor.INSTANCE.stop(context);
                            }
                            result.success(null);
                            return;
                        }
                        break;
                    case -1107423672:
                        if (method.equals("onlineSubtitles")) {
                            // onlineSubtitles, call, tmdb, recover and transfer all build
                            // DeviceApiTask, with selectors 2, 0, 1, 4 and 3. Only tmdb runs on
                            // tmdbExecutor, the rest share workExecutor, and each reply goes
                            // through ResultDispatchTask variant 0.
                            DeviceApiTask task = new DeviceApiTask(context, call, 2);
                            Executor executor = activity.workExecutor;
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                    case 3045982:
                        if (method.equals("call")) {
                            DeviceApiTask task = new DeviceApiTask(context, call, 0);
                            Executor executor = activity.workExecutor;
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                    case 3237038:
                        if (method.equals("info")) {
                            // Builds a snapshot of device state from preferences, the package
                            // manager and system services on the calling thread. mapOf takes the
                            // pairs in this fixed order.
                            SharedPreferences prefs = activity.getSharedPreferences("world4k_panel_device", 0);
                            String seed = StreamUtils.deviceSeed(context);
                            NamedValue configured = new NamedValue("configured", DeviceRegistrar.isConfigured(context));
                            NamedValue deviceId = new NamedValue("deviceId", DeviceRegistrar.getDeviceId(context));
                            String mac = prefs.getString("server_mac", null);
                            // When no server-assigned MAC is stored, a value derived from the
                            // device seed is reported instead, so mac is never null from the
                            // stored side.
                            if (mac == null) {
                                mac = StreamUtils.macFromSeed(seed);
                            }
                            NamedValue macValue = new NamedValue("mac", mac);
                            // only a six-digit key is reported
                            String deviceKey = prefs.getString("server_device_key", null);
                            // The key must be exactly six digits: for example "004821" is
                            // reported, while "4821" or "00482A" become null. Character.isDigit
                            // also accepts digits outside ASCII.
                            if (deviceKey != null && deviceKey.length() == 6) {
                                for (int index = 0; index < deviceKey.length(); index++) {
                                    if (!Character.isDigit(deviceKey.charAt(index))) {
                                        deviceKey = null;
                                        break;
                                    }
                                }
                            } else {
                                deviceKey = null;
                            }
                            NamedValue deviceKeyValue = new NamedValue("deviceKey", deviceKey);
                            NamedValue status = new NamedValue("status", prefs.getString("status_json", null));
                            NamedValue statusError = new NamedValue("statusError", prefs.getString("status_error", null));
                            NamedValue contentEpoch = new NamedValue("contentEpoch", Long.valueOf(prefs.getLong("content_epoch", 0L)));
                            NamedValue checkedAt = new NamedValue("checkedAt", Long.valueOf(prefs.getLong("status_checked_at", 0L)));
                            NamedValue apiBase = new NamedValue("apiBase", "https://panel-api.example");
                            // The OTP comes from the same seed and the current wall-clock time, so
                            // two info calls moments apart can return different values.
                            String otp = CommonUtils.generateOtp(seed, System.currentTimeMillis());
                            NamedValue otpValue = new NamedValue("otp", otp);
                            Object recoveryBound;
                            try {
                                String statusJson = prefs.getString("status_json", "{}");
                                // A stored null becomes "", which JSONObject rejects, so it ends
                                // as false like any other parse failure. A missing default "{}" or
                                // a missing key also gives false through optBoolean.
                                recoveryBound = new JSONObject(statusJson == null ? "" : statusJson).optBoolean("recovery_bound");
                            } catch (Throwable e) {
                                recoveryBound = new ResultFailure(e);
                            }
                            // The failure marker is swapped for FALSE, so recoveryBound in the
                            // reply is always a Boolean and never an error object.
                            if (recoveryBound instanceof ResultFailure) {
                                recoveryBound = Boolean.FALSE;
                            }
                            NamedValue recoveryBoundValue = new NamedValue("recoveryBound", recoveryBound);
                            // All three must hold: a saved time above 0, sources ready, and not
                            // dirty. For example, a saved_at of 0 gives false whatever the other
                            // flags say; mode 1 writes to recovery keys set the dirty flag.
                            boolean backed = prefs.getLong("recovery_state_saved_at", 0L) > 0L && prefs.getBoolean("recovery_sources_ready", false) && !prefs.getBoolean("recovery_state_dirty", false);
                            NamedValue recoveryBacked = new NamedValue("recoveryBacked", Boolean.valueOf(backed));
                            String setupError = prefs.getString("recovery_setup_error", "");
                            if (setupError == null) {
                                setupError = "";
                            }
                            NamedValue recoverySetupError = new NamedValue("recoverySetupError", setupError);
                            boolean hasBinding = StreamUtils.readBinding(context) != null;
                            NamedValue hasBindingValue = new NamedValue("hasBinding", Boolean.valueOf(hasBinding));
                            SharedPreferences appPrefs = activity.getSharedPreferences("world4k", 0);
                            NamedValue subscriptionEpoch = new NamedValue("subscriptionEpoch", Long.valueOf(appPrefs.getLong("subscription_content_epoch", 0L)));
                            String recoveryKey = null;
                            try {
                                // The recovery key is kept encrypted as Base64 IV and ciphertext
                                // and decrypted with AES/GCM, a 128-bit tag and the key from
                                // DeviceRegistrar. If either stored value is missing, the key
                                // stays null; any failure, including a tag mismatch, also yields
                                // null rather than an error.
                                SharedPreferences recoveryPrefs = context.getSharedPreferences("world4k_panel_device", 0);
                                String recoveryIv = recoveryPrefs.getString("recovery_iv", null);
                                if (recoveryIv != null) {
                                    String recoveryData = recoveryPrefs.getString("recovery_data", null);
                                    if (recoveryData != null) {
                                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                        cipher.init(Cipher.DECRYPT_MODE, DeviceRegistrar.getRecoverySecretKey(), new GCMParameterSpec(128, Base64.decode(recoveryIv, Base64.NO_WRAP)));
                                        byte[] plaintext = cipher.doFinal(Base64.decode(recoveryData, Base64.NO_WRAP));
                                        recoveryKey = new String(plaintext, AppCharsets.DEFAULT);
                                    }
                                }
                            } catch (Throwable failure) {
                                recoveryKey = null;
                            }
                            if (recoveryKey != null) {
                                Pattern keyPattern = Pattern.compile("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}");
                                if (!keyPattern.matcher(recoveryKey).matches()) {
                                    recoveryKey = null;
                                }
                            }
                            NamedValue recoveryKeyValue = new NamedValue("recoveryKey", recoveryKey);
                            // The package info for this app is fetched twice, once per field;
                            // NameNotFoundException is not caught here and leaves handle.
                            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                            NamedValue versionCodeValue = new NamedValue("versionCode", Integer.valueOf(versionCode));
                            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                            NamedValue versionNameValue = new NamedValue("versionName", versionName);
                            Object service = activity.getSystemService("uimode");
                            UiModeManager uiModeManager = service instanceof UiModeManager ? (UiModeManager) service : null;
                            // The device counts as a TV when the UI mode type is 4 or the leanback
                            // feature exists. Otherwise the smallest width decides: 600 dp gives
                            // tablet, 599 gives phone.
                            boolean isTelevision = (uiModeManager != null && uiModeManager.getCurrentModeType() == 4) || activity.getPackageManager().hasSystemFeature("android.software.leanback");
                            String deviceType = isTelevision ? "tv" : activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
                            NamedValue deviceTypeValue = new NamedValue("deviceType", deviceType);
                            // Manufacturer and model are joined with a space and then trimmed, so
                            // an empty manufacturer leaves no leading space.
                            String deviceModel = StringUtils.trim(Build.MANUFACTURER + " " + Build.MODEL).toString();
                            NamedValue modelValue = new NamedValue("model", deviceModel);
                            Map map3 = MapUtils.mapOf(new NamedValue[]{configured, deviceId, macValue, deviceKeyValue, status, statusError, contentEpoch, checkedAt, apiBase, otpValue, recoveryBoundValue, recoveryBacked, recoverySetupError, hasBindingValue, subscriptionEpoch, recoveryKeyValue, versionCodeValue, versionNameValue, deviceTypeValue, modelValue});
                            result.success(map3);
                            return;
                        }
                        break;
                    case 3563703:
                        if (method.equals("tmdb")) {
                            Executor executor = activity.tmdbExecutor;
                            DeviceApiTask task = new DeviceApiTask(context, call, 1);
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                    case 667550773:
                        if (method.equals("openExternal")) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            String url = (String) call.argument("url");
                            // A missing url parses as an empty string, and a missing package
                            // becomes an empty package name, to which the intent is still
                            // restricted.
                            intent.setDataAndType(Uri.parse(url != null ? url : ""), "video/*");
                            String packageName = (String) call.argument("package");
                            intent.setPackage(packageName != null ? packageName : "");
                            String title = (String) call.argument("title");
                            if (title != null) {
                                intent.putExtra("title", title);
                            }
                            intent.addFlags(268435456);
                            try {
                                // A failure to start the viewer is reported as a false result, not
                                // as an error, so the caller always gets a Boolean.
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                launched = false;
                            }
                            result.success(launched);
                            return;
                        }
                        break;
                    case 1082600804:
                        if (method.equals("recover")) {
                            DeviceApiTask task = new DeviceApiTask(context, call, 4);
                            Executor executor = activity.workExecutor;
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                    case 1097506319:
                        if (method.equals("restart")) {
                            // The reply is sent before the StatusPollTask is posted, so the caller
                            // has its answer before that task runs on the main handler.
                            result.success(null);
                            activity.handler.post(new StatusPollTask(activity, 1));
                            return;
                        }
                        break;
                    case 1119517830:
                        if (method.equals("syncPlaylists")) {
                            activity.workExecutor.execute(new BackgroundCheckTask(activity, context, result, 0));
                            return;
                        }
                        break;
                    case 1175118176:
                        if (method.equals("ensureRegistered")) {
                            // ensureRegistered uses PlaybackCallback variant 2 with the context
                            // and returns its answer the same way as the API calls.
                            PlaybackCallback task = new PlaybackCallback(2, context);
                            Executor executor = activity.workExecutor;
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                    case 1280882667:
                        if (method.equals("transfer")) {
                            DeviceApiTask task = new DeviceApiTask(context, call, 3);
                            Executor executor = activity.workExecutor;
                            executor.execute(new ResultDispatchTask(task, activity, result, 0));
                            return;
                        }
                        break;
                }
                // Reached by unknown names and by hash matches whose name differs.
                result.notImplemented();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Settings bridge over the app preferences file; a missing key argument becomes
                // the empty string, which is then used as a real key.
                SharedPreferences prefs = activity.getSharedPreferences("world4k", 0);
                Object keyArgument = call.argument("key");
                String method = call.method;
                String key = (String) keyArgument;
                if (key == null) {
                    key = "";
                }
                // This runs before the method is checked, so any call other than getAll that names
                // a recovery key marks state dirty, even one that ends in notImplemented. The sync
                // is rescheduled only while presence is active, with the same 750 ms debounce as
                // presence start.
                if (!method.equals("getAll") && ApiClient.recoveryKeys.contains(key)) {
                    SharedPreferences devicePrefs = activity.getSharedPreferences("world4k_panel_device", 0);
                    devicePrefs.edit().putBoolean("recovery_state_dirty", true).apply();
                    StatusPollTask syncTask = activity.recoverySyncTask;
                    Handler handler = activity.handler;
                    if (activity.presenceActive) {
                        handler.removeCallbacks(syncTask);
                        handler.postDelayed(syncTask, 750L);
                    }
                }
                switch (method) {
                    case "getAll": {
                        Map<String, ?> all = prefs.getAll();
                        // The map is sized with mapCapacity from the entry count, and
                        // LinkedHashMap keeps the order in which getAll returned the entries.
                        Map map = new LinkedHashMap<>(MapUtils.mapCapacity(all.size()));
                        for (Map.Entry entry : all.entrySet()) {
                            Object entryKey = entry.getKey();
                            Object value = entry.getValue();
                            // Set values are turned into lists of strings so the reply carries
                            // lists; all other values pass through as stored.
                            if (value instanceof Set) {
                                Iterable iterable = (Iterable) value;
                                ArrayList list = new ArrayList<>(CollectionUtils.sizeOrDefault(iterable));
                                for (Object item : iterable) {
                                    list.add(String.valueOf(item));
                                }
                                value = list;
                            }
                            map.put(entryKey, value);
                        }
                        result.success(map);
                        return;
                    }
                    case "setBool":
                        // Only an argument equal to TRUE stores true; a missing or non-Boolean
                        // value stores false.
                        prefs.edit().putBoolean(key, StreamUtils.areEqual(call.argument("value"), Boolean.TRUE)).apply();
                        result.success(null);
                        return;
                    case "remove":
                        prefs.edit().remove(key).apply();
                        result.success(null);
                        return;
                    case "setLong": {
                        SharedPreferences.Editor edit = prefs.edit();
                        // A missing value stores 0; a value that is not a Number throws
                        // ClassCastException out of handle. The same holds for setFloat and
                        // setInt.
                        Number number = (Number) call.argument("value");
                        edit.putLong(key, number != null ? number.longValue() : 0L).apply();
                        result.success(null);
                        return;
                    }
                    case "setFloat": {
                        SharedPreferences.Editor edit = prefs.edit();
                        Number number = (Number) call.argument("value");
                        // floatValue can lose precision: for example, a long of 16777217 is stored
                        // as 16777216.
                        edit.putFloat(key, number != null ? number.floatValue() : 0F).apply();
                        result.success(null);
                        return;
                    }
                    case "setInt": {
                        SharedPreferences.Editor edit = prefs.edit();
                        Number number = (Number) call.argument("value");
                        // intValue wraps large values: for example, a Long of 3000000000 is stored
                        // as -1294967296.
                        edit.putInt(key, number != null ? number.intValue() : 0).apply();
                        result.success(null);
                        return;
                    }
                    case "setString":
                        // The value is cast to String, so a value of another type throws
                        // ClassCastException out of handle.
                        prefs.edit().putString(key, (String) call.argument("value")).apply();
                        result.success(null);
                        return;
                    case "setStringSet": {
                        SharedPreferences.Editor edit = prefs.edit();
                        List list = (List) call.argument("value");
                        // A missing list stores an empty set; otherwise the list goes through
                        // SetUtils.toSet before storing.
                        edit.putStringSet(key, list != null ? SetUtils.toSet(list) : EmptySet.INSTANCE).apply();
                        result.success(null);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                String method = call.method;
                switch (method) {
                    case "test":
                        // test and download both run on ioExecutor and reply through
                        // ResultDispatchTask variant 1, unlike the panel calls, which use variant
                        // 0.
                        activity.ioExecutor.execute(new ResultDispatchTask(new PlaybackCallback(1, call), activity, result, 1));
                        return;
                    case "download":
                        activity.ioExecutor.execute(new ResultDispatchTask(new DownloadCallable(0, call, activity), activity, result, 1));
                        return;
                    case "filesDir":
                        // Answered directly on the calling thread with the absolute path of the
                        // app-private files directory.
                        result.success(activity.getFilesDir().getAbsolutePath());
                        return;
                    case "report":
                        // ErrorCodes.report is read at call time, so the reply shows its value at
                        // that moment.
                        String report = ErrorCodes.report;
                        result.success(report);
                        return;
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                // Every call goes to FileTask variant 2 on workExecutor, whatever its name; this
                // branch never answers notImplemented itself.
                activity.workExecutor.execute(new FileTask(activity, call, result, 2));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                // Update channel: background work here uses ioExecutor, and tasks get the
                // application context together with the activity.
                Executor executor = activity.ioExecutor;
                Context context = activity.getApplicationContext();
                String method = call.method;
                switch (method) {
                    case "permissionText": {
                        String language = (String) call.argument("language");
                        // A missing language becomes "en"; the six texts go to localize in the
                        // same order that the message branch uses.
                        result.success(StreamUtils.localize(language == null ? "en" : language,
                                "Allow this app to install updates in system settings, then return and select Install update. On Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                "\u0627\u0633\u0645\u062d \u0644\u0647\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062c\u0647\u0627\u0632\u060c \u062b\u0645 \u0627\u0631\u062c\u0639 \u0648\u0627\u0636\u063a\u0637 \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b. \u0639\u0644\u0649 Fire TV: \u200fMy Fire TV \u2190 Developer options \u2190 Install unknown apps.",
                                "Permite instalar actualizaciones en los ajustes del sistema y vuelve a Instalar. En Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                "Autorisez cette application \u00e0 installer des mises \u00e0 jour, puis revenez et choisissez Installer. Fire TV : My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                "Installation f\u00fcr diese App in den Systemeinstellungen erlauben, dann zur\u00fcck zu Installieren. Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                "Sistem ayarlar\u0131nda bu uygulaman\u0131n g\u00fcncelleme y\u00fcklemesine izin verin, sonra geri d\u00f6n\u00fcp Y\u00fckle'yi se\u00e7in. Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps."));
                        return;
                    }
                    case "check":
                        // check uses the BackgroundCheckTask constructor that takes the context
                        // first, not the variant-number one used by backup and syncPlaylists.
                        executor.execute(new BackgroundCheckTask(context, activity, result));
                        return;
                    case "download": {
                        // download and install both need activity.updateInfo to be set; without it
                        // they answer with an error map of NETWORK_OR_STORAGE instead of throwing.
                        UpdateInfo info = activity.updateInfo;
                        if (info == null) {
                            Map map4 = Collections.singletonMap("error", "NETWORK_OR_STORAGE");
                            result.success(map4);
                            return;
                        }
                        executor.execute(new UpdateTask(context, info, activity, result, 0));
                        return;
                    }
                    case "install": {
                        UpdateInfo info2 = activity.updateInfo;
                        if (info2 == null) {
                            Map map5 = Collections.singletonMap("error", "NETWORK_OR_STORAGE");
                            result.success(map5);
                            return;
                        } else if (info2.channel.equals("play")) {
                            Map map6;
                            try {
                                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(info2.url)).addFlags(268435456));
                                map6 = Collections.singletonMap("ok", Boolean.TRUE);
                            } catch (Exception e) {
                                map6 = Collections.singletonMap("error", StreamUtils.describeError(e));
                            }
                            result.success(map6);
                            return;
                        } else {
                            executor.execute(new UpdateTask(context, info2, activity, result, 1));
                            return;
                        }
                    }
                    case "message": {
                        String lang = (String) call.argument("language");
                        if (lang == null) {
                            lang = "en";
                        }
                        // A missing code becomes "", which matches no case and falls to the
                        // default download-failed text.
                        String code = (String) call.argument("code");
                        if (code == null) {
                            code = "";
                        }
                        String text;
                        // Several codes share one text: NOT_APK, INCOMPLETE, SIZE and HASH share
                        // one, and PACKAGE and VERSION share another.
                        switch (code) {
                            case "INSTALLER":
                                text = StreamUtils.localize(lang, "System installer could not open. Contact support.",
                                        "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0645\u062b\u0628\u0651\u062a \u0627\u0644\u0646\u0638\u0627\u0645. \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u062f\u0639\u0645.",
                                        "No se pudo abrir el instalador. Contacta con soporte.",
                                        "Impossible d\u2019ouvrir l\u2019installateur. Contactez l\u2019assistance.",
                                        "Installationsprogramm nicht verf\u00fcgbar. Support kontaktieren.",
                                        "Sistem y\u00fckleyicisi a\u00e7\u0131lamad\u0131. Deste\u011fe ba\u015fvurun.");
                                break;
                            case "CERTIFICATE_READ":
                                text = StreamUtils.localize(lang,
                                        "The device could not read signing certificates. Installation was stopped. Keep the installed app and send this code to support.",
                                        "\u062a\u0639\u0630\u0651\u0631 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632 \u0642\u0631\u0627\u0621\u0629 \u0634\u0647\u0627\u062f\u0629 \u0627\u0644\u062a\u0648\u0642\u064a\u0639. \u0623\u064f\u0648\u0642\u0641 \u0627\u0644\u062a\u062b\u0628\u064a\u062a. \u0627\u062d\u062a\u0641\u0638 \u0628\u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u062d\u0627\u0644\u064a \u0648\u0623\u0631\u0633\u0644 \u0647\u0630\u0627 \u0627\u0644\u0631\u0645\u0632 \u0644\u0644\u062f\u0639\u0645.",
                                        "El dispositivo no pudo leer los certificados. Instalaci\u00f3n detenida. Conserva la app y env\u00eda este c\u00f3digo a soporte.",
                                        "Impossible de lire les certificats. Installation arr\u00eat\u00e9e. Conservez l\u2019application et transmettez ce code \u00e0 l\u2019assistance.",
                                        "Signaturzertifikate nicht lesbar. Installation gestoppt. App behalten und Code an Support senden.",
                                        "\u0130mza sertifikalar\u0131 okunamad\u0131. Y\u00fckleme durduruldu. Uygulamay\u0131 koruyup bu kodu deste\u011fe g\u00f6nderin.");
                                break;
                            case "NOT_APK":
                            case "INCOMPLETE":
                            case "SIZE":
                            case "HASH": {
                                text = StreamUtils.localize(lang,
                                        "Update file is incomplete or does not match. Retry or contact support.",
                                        "\u0645\u0644\u0641 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0646\u0627\u0642\u0635 \u0623\u0648 \u063a\u064a\u0631 \u0645\u0637\u0627\u0628\u0642. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0623\u0648 \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u062f\u0639\u0645.",
                                        "Archivo incompleto o incorrecto. Reintenta o contacta con soporte.",
                                        "Fichier incomplet ou incorrect. R\u00e9essayez ou contactez l\u2019assistance.",
                                        "Datei unvollst\u00e4ndig oder unpassend. Erneut versuchen oder Support kontaktieren.",
                                        "Dosya eksik veya e\u015fle\u015fmiyor. Yeniden deneyin veya deste\u011fe ba\u015fvurun.");
                                break;
                            }
                            case "STORAGE":
                                text = StreamUtils.localize(lang, "Not enough writable storage. Free space and retry.",
                                        "\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u062a\u062e\u0632\u064a\u0646 \u063a\u064a\u0631 \u0643\u0627\u0641\u064a\u0629 \u0623\u0648 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629. \u0648\u0641\u0651\u0631 \u0645\u0633\u0627\u062d\u0629 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.",
                                        "Almacenamiento insuficiente. Libera espacio y reintenta.",
                                        "Stockage insuffisant. Lib\u00e9rez de l\u2019espace et r\u00e9essayez.",
                                        "Zu wenig Speicher. Speicher freigeben und erneut versuchen.",
                                        "Depolama alan\u0131 yetersiz. Yer a\u00e7\u0131p yeniden deneyin.");
                                break;
                            case "PACKAGE":
                            case "VERSION": {
                                text = StreamUtils.localize(lang, "This file is not a newer update for this app. Contact support.",
                                        "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641 \u0644\u064a\u0633 \u062a\u062d\u062f\u064a\u062b\u0627\u064b \u0623\u062d\u062f\u062b \u0645\u0637\u0627\u0628\u0642\u0627\u064b \u0644\u0644\u062a\u0637\u0628\u064a\u0642. \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u062f\u0639\u0645.",
                                        "Este archivo no es una actualizaci\u00f3n v\u00e1lida. Contacta con soporte.",
                                        "Ce fichier n\u2019est pas une mise \u00e0 jour compatible. Contactez l\u2019assistance.",
                                        "Keine passende neuere Version. Support kontaktieren.",
                                        "Bu dosya uygun yeni bir s\u00fcr\u00fcm de\u011fil. Deste\u011fe ba\u015fvurun.");
                                break;
                            }
                            case "PERMISSION":
                                // This text matches the permissionText reply word for word, so
                                // both must be changed together to stay the same.
                                text = StreamUtils.localize(lang,
                                        "Allow this app to install updates in system settings, then return and select Install update. On Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                        "\u0627\u0633\u0645\u062d \u0644\u0647\u0630\u0627 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0645\u0646 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062c\u0647\u0627\u0632\u060c \u062b\u0645 \u0627\u0631\u062c\u0639 \u0648\u0627\u0636\u063a\u0637 \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b. \u0639\u0644\u0649 Fire TV: \u200fMy Fire TV \u2190 Developer options \u2190 Install unknown apps.",
                                        "Permite instalar actualizaciones en los ajustes del sistema y vuelve a Instalar. En Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                        "Autorisez cette application \u00e0 installer des mises \u00e0 jour, puis revenez et choisissez Installer. Fire TV : My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                        "Installation f\u00fcr diese App in den Systemeinstellungen erlauben, dann zur\u00fcck zu Installieren. Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.",
                                        "Sistem ayarlar\u0131nda bu uygulaman\u0131n g\u00fcncelleme y\u00fcklemesine izin verin, sonra geri d\u00f6n\u00fcp Y\u00fckle'yi se\u00e7in. Fire TV: My Fire TV \u2192 Developer options \u2192 Install unknown apps.");
                                break;
                            case "SIGNATURE":
                                text = StreamUtils.localize(lang, "Signing key differs. Contact support; keep the installed app.",
                                        "\u062a\u0648\u0642\u064a\u0639 \u0627\u0644\u0646\u0633\u062e\u0629 \u0645\u062e\u062a\u0644\u0641. \u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u062f\u0639\u0645 \u0648\u0644\u0627 \u062a\u062d\u0630\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642.",
                                        "La firma es distinta. Contacta con soporte; conserva la aplicaci\u00f3n.",
                                        "Signature diff\u00e9rente. Contactez l\u2019assistance sans d\u00e9sinstaller.",
                                        "Andere Signatur. Support kontaktieren; App behalten.",
                                        "\u0130mza farkl\u0131. Uygulamay\u0131 silmeden destekle ileti\u015fime ge\u00e7in.");
                                break;
                            default: {
                                text = StreamUtils.localize(lang,
                                        "Download failed. Check the connection and retry; share this code with support if it persists.",
                                        "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u0646\u0632\u064a\u0644. \u0627\u0641\u062d\u0635 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629\u061b \u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062e\u0637\u0623 \u0644\u0644\u062f\u0639\u0645 \u0625\u0630\u0627 \u0627\u0633\u062a\u0645\u0631\u062a \u0627\u0644\u0645\u0634\u0643\u0644\u0629.",
                                        "Error de descarga. Revisa la conexi\u00f3n y reintenta; env\u00eda este c\u00f3digo a soporte si persiste.",
                                        "\u00c9chec du t\u00e9l\u00e9chargement. V\u00e9rifiez la connexion ; transmettez ce code \u00e0 l\u2019assistance si n\u00e9cessaire.",
                                        "Download fehlgeschlagen. Verbindung pr\u00fcfen; bei erneutem Fehler Code an Support senden.",
                                        "\u0130ndirme ba\u015far\u0131s\u0131z. Ba\u011flant\u0131y\u0131 kontrol edin; sorun s\u00fcrerse bu kodu deste\u011fe g\u00f6nderin.");
                                break;
                            }
                        }
                        // The code is appended in brackets: for example, HASH gives the
                        // incomplete-file text followed by " [HASH]", and a missing code gives "
                        // []".
                        result.success(text + " [" + code + "]");
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
        }
    }
}
