/*
 * Downloads and checks an update APK for the running app, hands it to the system installer, and
 * separately picks a codec adapter. installUpdate reuses or fetches the file named by
 * getUpdateFile in files/updates, removing other files there, and accepts it only once verifyApk
 * passes. startInstall then exposes that same file through a content URI and starts an installer
 * activity. verifyApk checks size, SHA-256, package, version and signers, and throws
 * IllegalStateException carrying a short reason tag. createAdapter has nothing to do with updates
 * and chooses an asynchronous or synchronous adapter by platform level.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApkUpdater implements AdapterFactory {

    public final Context context;

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    public ApkUpdater(Context context, int kind) {
        // Only variant 1 checks the context for null.
        switch (kind) {
            case 1:
                context.getClass();
                this.context = context;
                return;
            default:
                this.context = context;
                return;
        }
    }

    /**
     * Calls are serialized on this instance, so two of them cannot download into or delete the
     * same file at once. Throws IllegalArgumentException tagged PACKAGE unless the request type is
     * exactly apk and it names this app's own package.
     */
    public void installUpdate(UpdateInfo request, Callback callback) throws IOException {
        synchronized (this) {
            request.getClass();
            if (request.type.equals("apk")) {
                if (request.packageName.equals(this.context.getPackageName())) {
                    final File outputFile = getUpdateFile(request);
                    // A file left by an earlier run is reused if it still verifies; any
                    // verification failure deletes it, and the method falls through to a fresh
                    // download.
                    if (outputFile.isFile()) {
                        try {
                            verifyApk(request);
                            callback.onProgress(100);
                            return;
                        } catch (Exception ignored) {
                            outputFile.delete();
                        }
                    }
                    File updatesDir = new File(this.context.getFilesDir(), "updates");
                    updatesDir.mkdirs();
                    // Every other regular file in updates is deleted, so only the current target
                    // is kept. Directories are left alone, and a null listing skips the cleanup.
                    File[] listFiles = updatesDir.listFiles();
                    if (listFiles != null) {
                        List arrayList = new ArrayList();
                        for (File selected : listFiles) {
                            if (selected.isFile() && !selected.equals(outputFile)) {
                                arrayList.add(selected);
                            }
                        }
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            ((File) it.next()).delete();
                        }
                    }
                    MatchRange.download(request.url, outputFile, new LayoutInsetsListener(25, callback), new DownloadListener());
                    // A downloaded file that fails verification is deleted before the exception is
                    // rethrown, so the next call never reuses a bad file; the callback gets 100
                    // only after verification passes.
                    try {
                        verifyApk(request);
                        callback.onProgress(100);
                        return;
                    } catch (Exception e) {
                        outputFile.delete();
                        throw e;
                    }
                }
            }
            throw new IllegalArgumentException("PACKAGE");
        }
    }

    /**
     * The same request always yields the same name, e.g. versionCode 42 gives
     * exampleapp-42-<sha256 shortened by StringsKt.prefix>.apk. Because version and hash are both
     * in the name, a different build never matches an old file. The method also creates the
     * directory.
     */
    public File getUpdateFile(UpdateInfo request) {
        request.getClass();
        File outDir = new File(this.context.getFilesDir(), "updates");
        outDir.mkdirs();
        String sb = "exampleapp-" + request.versionCode + "-" + StringsKt.prefix(request.sha256, 12) + ".apk";
        return new File(outDir, sb);
    }

    public boolean startInstall(UpdateInfo request) {
        request.getClass();
        // From API 26 the app must be allowed to request installs. Without that permission the
        // user is sent to settings and false is returned, so the caller must call again once
        // permission is granted.
        boolean installNotAllowed = Build.VERSION.SDK_INT >= 26 && !this.context.getPackageManager().canRequestPackageInstalls();
        if (installNotAllowed) {
            // Tries the app's unknown-sources screen, then security settings, then general
            // settings, and stops at the first one that starts; a missing or refused activity
            // moves on to the next.
            for (Intent intent : (List<Intent>) CollectionUtil.asList(new Intent[]{new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.context.getPackageName())), new Intent("android.settings.SECURITY_SETTINGS"), new Intent("android.settings.SETTINGS")})) {
                try {
                    this.context.startActivity(intent.addFlags(268435456));
                    return false;
                } catch (ActivityNotFoundException | SecurityException e) {
                }
            }
            Log2.warn("PERMISSION");
            return false;
        }
        // The authority is the package name plus .updates. The path strategy for it supplies the
        // named roots and the authority string used in the URI.
        String str = this.context.getPackageName() + ".updates";
        File outputFile = getUpdateFile(request);
        PathStrategy pathStrategy = FileProvider.c(this.context, str, 0);
        String canonicalPath;
        try {
            canonicalPath = outputFile.getCanonicalPath();
        } catch (IOException e) {
            Diagnostics.warn(outputFile, "Failed to resolve canonical path for ");
            return false;
        }
        // Pick the most specific configured root that contains the file.
        Map.Entry entry = null;
        // A root matches when the file path, compared after FileProvider.a, equals the root or
        // lies below it past a slash, so /x/updates2 does not match /x/updates. Among matches the
        // longer root wins: for /x/updates/a.apk, root /x/updates beats /x.
        for (Object item : pathStrategy.roots.entrySet()) {
            Map.Entry root = (Map.Entry) item;
            String rootPath = ((File) root.getValue()).getPath();
            String cPath = FileProvider.a(canonicalPath);
            String cRootPath = FileProvider.a(rootPath);
            if (!cPath.equals(cRootPath) && !cPath.startsWith(cRootPath.concat("/"))
                    || entry != null && rootPath.length() <= ((File) entry.getValue()).getPath().length()) {
                continue;
            }
            entry = root;
        }
        if (entry != null) {
            // The relative path drops the root prefix, plus the separating slash unless the root
            // already ends in one. With root /x/updates and file /x/updates/a.apk it is a.apk.
            String path = ((File) entry.getValue()).getPath();
            String relativePath;
            if (path.endsWith("/")) {
                relativePath = canonicalPath.substring(path.length());
            } else {
                relativePath = canonicalPath.substring(path.length() + 1);
            }
            String encodedPath = Uri.encode((String) entry.getKey()) + "/" + Uri.encode(relativePath, "/");
            Uri uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encodedPath).build();
            // VIEW is tried before INSTALL_PACKAGE, both with the APK MIME type; the first
            // activity that starts ends the search with true.
            for (String action : (List<String>) CollectionUtil.asList(new String[]{"android.intent.action.VIEW", "android.intent.action.INSTALL_PACKAGE"})) {
                Intent intent = new Intent(action).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(268435457);
                intent.getClass();
                intent.setClipData(ClipData.newRawUri("APK", uri));
                try {
                    this.context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                }
            }
            Log2.warn("INSTALLER");
            return false;
        }
        // Reached when no configured root contains the file, so no URI can be built.
        Log2.error(FormatUtils.format("Failed to find configured root that contains ", canonicalPath));
        return false;
    }

    /**
     * Every failure ends in an exception, never a quiet return. The outer catch passes everything
     * through sneakyThrow unchanged, including undeclared checked ones such as
     * NoSuchAlgorithmException or NameNotFoundException.
     */
    public void verifyApk(UpdateInfo request) throws FileNotFoundException {
        try {
            request.getClass();
            File outputFile = getUpdateFile(request);
            if (outputFile.isFile()) {
                long length = outputFile.length();
                // Only 1 to 314572800 bytes pass; a missing, empty or larger file fails with SIZE
                // before any hashing.
                if (1 <= length && length < 314572801L) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    FileInputStream inputStream = new FileInputStream(outputFile);
                    try {
                        // Hashes in 64 KiB chunks. On a read error the stream is closed with that
                        // error kept, and the error is rethrown.
                        byte[] buf = new byte[65536];
                        while (true) {
                            int read = inputStream.read(buf);
                            if (read < 0) {
                                break;
                            }
                            digest.update(buf, 0, read);
                        }
                    } catch (Throwable th) {
                        Objects2.closeSuppressed(inputStream, th);
                        throw th;
                    }
                    inputStream.close();
                    byte[] rb = digest.digest();
                    rb.getClass();
                    // Builds lowercase hex, two digits per byte with no separators, because every
                    // appended literal is empty. 32 digest bytes give 64 characters, and the
                    // comparison is exact, so an uppercase request.sha256 fails with HASH.
                    StringBuilder sb = new StringBuilder();
                    Appendable appendable = sb;
                    appendable.append("");
                    int count = 0;
                    for (byte it : rb) {
                        count++;
                        if (count > 1) {
                            appendable.append("");
                        }
                        appendable.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1)));
                    }
                    appendable.append("");
                    if (sb.toString().equals(request.sha256)) {
                        // A null archive info means the file could not be parsed as a package,
                        // which fails with NOT_APK.
                        PackageInfo packageInfo = this.context.getPackageManager().getPackageArchiveInfo(outputFile.getAbsolutePath(), 0);
                        if (packageInfo != null) {
                            PackageInfo myPackage = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                            if (Objects2.equal(packageInfo.packageName, this.context.getPackageName())
                                    && Objects2.equal(packageInfo.packageName, request.packageName)) {
                                // Long version codes are used from API 28, the int field before
                                // that. The archive must carry exactly the requested version and
                                // be newer than the installed app: installed 41, request 42 and
                                // archive 42 pass, while archive 42 with request 43 fails with
                                // VERSION.
                                long aVersion = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
                                long installedVersion = Build.VERSION.SDK_INT >= 28 ? myPackage.getLongVersionCode() : (long) myPackage.versionCode;
                                if (aVersion == request.versionCode && aVersion > installedVersion) {
                                    PackageManager packageManager = this.context.getPackageManager();
                                    Set apkSigners = null;
                                    Set installedSigners = null;
                                    // On API 28 and later, the content signer sets of the archive
                                    // and of the installed app are read from signingInfo, and any
                                    // error becomes null; below 28 both stay null.
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        Object result;
                                        try {
                                            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(outputFile.getAbsolutePath(), 134217728);
                                            SigningInfo signingInfo = archiveInfo != null ? archiveInfo.signingInfo : null;
                                            result = CollectionUtil.toSet(signingInfo != null ? signingInfo.getApkContentsSigners() : null);
                                        } catch (Throwable th) {
                                            result = null;
                                        }
                                        apkSigners = (Set) result;
                                    }
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        Object result;
                                        try {
                                            SigningInfo signingInfo2 = packageManager.getPackageInfo(this.context.getPackageName(), 134217728).signingInfo;
                                            result = CollectionUtil.toSet(signingInfo2 != null ? signingInfo2.getApkContentsSigners() : null);
                                        } catch (Throwable th) {
                                            result = null;
                                        }
                                        installedSigners = (Set) result;
                                    }
                                    // Empty sets count as absent. When both sets are present they
                                    // alone decide: equal returns, and different throws SIGNATURE.
                                    Set a2 = apkSigners == null || apkSigners.isEmpty() ? null : apkSigners;
                                    Set inst2 = installedSigners == null || installedSigners.isEmpty() ? null : installedSigners;
                                    if (a2 == null || inst2 == null) {
                                        // Fall back to the legacy signatures.
                                        Object archiveResult;
                                        try {
                                            // Legacy signature sets are read for both the archive
                                            // and the installed app. A null, empty or unreadable
                                            // set on either side fails with CERTIFICATE_READ.
                                            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(outputFile.getAbsolutePath(), 64);
                                            archiveResult = CollectionUtil.toSet(packageArchiveInfo == null ? null : packageArchiveInfo.signatures);
                                        } catch (Throwable th) {
                                            archiveResult = null;
                                        }
                                        Set fixedInfo = (Set) archiveResult;
                                        if (fixedInfo != null) {
                                            Set fixedSet = fixedInfo.isEmpty() ? null : fixedInfo;
                                            if (fixedSet != null) {
                                                Object installedResult;
                                                try {
                                                    installedResult = CollectionUtil.toSet(packageManager.getPackageInfo(this.context.getPackageName(), 64).signatures);
                                                } catch (Throwable th) {
                                                    installedResult = null;
                                                }
                                                Set set = (Set) installedResult;
                                                if (set != null) {
                                                    Set set2 = set.isEmpty() ? null : set;
                                                    if (set2 != null) {
                                                        // Any newer signer set that was read must equal the
                                                        // legacy set from its own side, and then the two
                                                        // legacy sets must be equal; otherwise the check
                                                        // fails with SIGNATURE.
                                                        if (a2 == null || a2.equals(fixedSet)) {
                                                            if (inst2 != null) {
                                                                if (!inst2.equals(set2)) {
                                                                    Log2.error("SIGNATURE");
                                                                    throw new IllegalStateException("SIGNATURE");
                                                                }
                                                            }
                                                            if (!fixedSet.equals(set2)) {
                                                                Log2.error("SIGNATURE");
                                                                throw new IllegalStateException("SIGNATURE");
                                                            }
                                                            return;
                                                        }
                                                        Log2.error("SIGNATURE");
                                                        throw new IllegalStateException("SIGNATURE");
                                                    }
                                                }
                                                Log2.warn("CERTIFICATE_READ");
                                                throw new IllegalStateException("CERTIFICATE_READ");
                                            }
                                        }
                                        Log2.warn("CERTIFICATE_READ");
                                        throw new IllegalStateException("CERTIFICATE_READ");
                                    } else if (a2.equals(inst2)) {
                                        return;
                                    } else {
                                        Log2.error("SIGNATURE");
                                        throw new IllegalStateException("SIGNATURE");
                                    }
                                } else {
                                    Log2.error("VERSION");
                                    throw new IllegalStateException("VERSION");
                                }
                            }
                            Log2.error("PACKAGE");
                            throw new IllegalStateException("PACKAGE");
                        } else {
                            Log2.warn("NOT_APK");
                            throw new IllegalStateException("NOT_APK");
                        }
                    } else {
                        Log2.error("HASH");
                        throw new IllegalStateException("HASH");
                    }
                }
            }
            Log2.error("SIZE");
            throw new IllegalStateException("SIZE");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public Adapter createAdapter(AdapterRequest input) throws IOException {
        // Asynchronous adapter on API 31+, or on API 28+ for Amazon TV devices.
        if (Crc8Table.SDK_INT >= 23 && (Crc8Table.SDK_INT >= 31 || (Crc8Table.SDK_INT >= 28 && this.context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")))) {
            // The track type comes from the input format's sampleMimeType and goes to the
            // asynchronous factory; every other case uses SynchronousAdapterFactory.
            int trackType = TrackTypes.getTrackType(((Format) input.format).sampleMimeType);
            JsonUtils.warn("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type ".concat(Crc8Table.getTrackTypeString(trackType)));
            return new FlutterInjector(trackType).createAdapter(input);
        }
        return new SynchronousAdapterFactory().createAdapter(input);
    }
}
