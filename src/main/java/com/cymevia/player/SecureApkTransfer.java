/*
 * Downloads a file over HTTPS into a ".part" sibling of the destination and renames it into place
 * only after the whole body has arrived. safeUrl checks both the starting URL and every redirect
 * target, and redirects are followed by hand through the attempt loop. The caller's checkpoint and
 * one ten-minute deadline are checked before each connection and before each buffer read.
 * Connections decides how each URL is opened, and the shorter fetch overload uses
 * URL.openConnection. Failures surface as IOExceptions with short codes such as REDIRECT, SIZE or
 * STORAGE, and the finally block removes the temporary file when the loop exits.
 */
package com.cymevia.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/** HTTPS APK transfer with bounded redirects, size limits, and frequent stop checks. */
final class SecureApkTransfer {
    interface Progress { void update(int percent); }
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    private static final int MAX_REDIRECTS = 5;
    /**
     * One initial request plus five redirects: attempt runs from 0 to 5, and a redirect seen on
     * attempt 5 throws REDIRECT.
     */
    private static final int MAX_ATTEMPTS = MAX_REDIRECTS + 1;
    /**
     * 10 × 60 × 1,000,000,000 gives 600,000,000,000 ns, measured from the start of fetch and not
     * reset per connection.
     */
    private static final long TOTAL_TIMEOUT_NS = 10L * 60L * 1_000_000_000L;
    /**
     * 300 shifted left by 20 is 314,572,800 bytes, or 300 MiB.
     */
    static final long MAX_BYTES = 300L << 20;

    /**
     * Only absolute https URIs with a host and no user info or fragment pass; parse errors and
     * conversion failures are rethrown as IOException("URL").
     */
    static URL safeUrl(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IOException("URL");
            }
            return uri.toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("URL", e);
        }
    }

    static void fetch(String value, File destination, Progress progress, Runnable checkpoint) throws IOException {
        fetch(value, destination, progress, checkpoint, endpoint -> (HttpURLConnection) endpoint.openConnection());
    }

    static void fetch(String value, File destination, Progress progress, Runnable checkpoint,
                      Connections connections) throws IOException {
        File parent = destination.getParentFile();
        // getParentFile is null when the destination path has no directory part.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) throw new IOException("STORAGE");
        File temporary = new File(parent, destination.getName() + ".part");
        URL current = safeUrl(value);
        long startedAt = System.nanoTime();
        try {
            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                checkpoint.run();
                if (System.nanoTime() - startedAt > TOTAL_TIMEOUT_NS) throw new IOException("TIMEOUT");
                HttpURLConnection connection = connections.open(current);
                try {
                    // Redirects are handled by the loop instead, so each Location goes through
                    // safeUrl before it is requested.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(15_000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("User-Agent", "WORLD4KPlayer/Android-Updater");
                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");
                    // Asking for identity encoding lets the Content-Length checks below compare
                    // against the raw bytes written to disk.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                        String location = connection.getHeaderField("Location");
                        if (location == null || attempt == MAX_REDIRECTS) throw new IOException("REDIRECT");
                        current = safeUrl(new URL(current, location).toExternalForm());
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP_" + code);
                    String contentType = connection.getContentType();
                    // A missing Content-Type passes; only responses labelled HTML are rejected.
                    if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                        throw new IOException("NOT_APK");
                    }
                    // getContentLengthLong returns -1 when the length is unknown, which leaves
                    // both flags false.
                    long expected = connection.getContentLengthLong();
                    if (expected > MAX_BYTES) throw new IOException("SIZE");
                    boolean knownPositive = expected > 0;
                    boolean knownLength = expected >= 0;
                    // The destination's directory needs the declared size plus 1 MiB free; for
                    // example, a 50 MiB file needs 51 MiB usable.
                    if (knownPositive && parent.getUsableSpace() < expected + (1L << 20)) throw new IOException("STORAGE");
                    long received = 0;
                    int lastPercent = -1;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[64 * 1024];
                        while (true) {
                            checkpoint.run();
                            if (System.nanoTime() - startedAt > TOTAL_TIMEOUT_NS) throw new IOException("TIMEOUT");
                            int read = in.read(buffer);
                            if (read == -1) break;
                            received += read;
                            // This cap also applies when no length was declared or when the server
                            // sends more than it declared.
                            if (received > MAX_BYTES) throw new IOException("SIZE");
                            out.write(buffer, 0, read);
                            // For example, expected 200,000 and received 131,072 gives 65. The cap
                            // keeps 100 from being reported mid-transfer, and an unknown length
                            // reports 0 once.
                            int percent = knownPositive ? (int) Math.min(99L, received * 100L / expected) : 0;
                            if (percent != lastPercent) { progress.update(percent); lastPercent = percent; }
                        }
                        // Syncing forces the bytes to storage before the rename makes the file
                        // visible under its final name.
                        out.getFD().sync();
                    }
                    checkpoint.run();
                    // An empty body fails, and so does any mismatch with a declared length,
                    // whether the body is short or long.
                    if (received == 0 || (knownLength && received != expected)) throw new IOException("INCOMPLETE");
                    // The existing file is removed first because File.renameTo onto an existing
                    // target behaves differently across platforms.
                    if (destination.exists() && !destination.delete()) throw new IOException("STORAGE");
                    if (!temporary.renameTo(destination)) throw new IOException("STORAGE");
                    return;
                } finally { connection.disconnect(); }
            }
            throw new IOException("REDIRECT");
        } finally { temporary.delete(); }
    }
}
