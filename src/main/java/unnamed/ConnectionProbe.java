/*
 * Opens an HTTP connection to a pasted playlist or API source and builds a plain-text diagnostic
 * report of every attempt. normalizeSourceUrl cleans the pasted text. connectSource then validates
 * it and tries an ordered list of request profiles, following redirects by hand through
 * resolveRedirect and logging status, server family, content type and a body class for each hop.
 * The first 2xx response is returned still open, and its profile is remembered in profileCache for
 * that origin and mode. Every failure goes through reportFailure, which stores the report in
 * ErrorCodes.lastReport and throws SourceConnectionException.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class ConnectionProbe {

    /**
     * Entry 0 is null, so the standard profile adds no User-Agent header of its own. The list must
     * cover every profile index connectSource uses, 0 through 3.
     */
    public static final List userAgents;

    // Last request profile that worked, keyed by source origin and mode
    public static final ConcurrentHashMap profileCache;

    /**
     * Template client that is never sent through directly: connectSource assigns its values into a
     * new per-call builder.
     */
    public static final c50 httpClient;

    public static final String normalizeSourceUrl(String str) {
        // Trim whitespace and format characters from both ends
        int start = 0;
        // start and end close in from both sides. Once the first kept character is found, the same
        // loop scans from the end. An all-blank string leaves start > end.
        int end = str.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            char c = str.charAt(startFound ? end : start);
            boolean blank = g8.y(c) || Character.getType(c) == Character.FORMAT;
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) {
                    break;
                }
                end--;
            }
        }
        // Yields an empty string when everything was trimmed, e.g. start=3 and end=2.
        String trimmed = str.subSequence(start, end + 1).toString();
        // Strip one pair of surrounding quotes and trim again
        if (trimmed.length() >= 2
                && ((trimmed.charAt(0) == '"' && lf0.g0(trimmed) == '"')
                        || (trimmed.charAt(0) == '\'' && lf0.g0(trimmed) == '\''))) {
            // Only one pair is removed, and both ends must be the same quote, so "x' is kept as is
            // and ''x'' keeps its inner pair.
            String unquoted = trimmed.substring(1, trimmed.length() - 1);
            int innerStart = 0;
            int innerEnd = unquoted.length() - 1;
            boolean innerStartFound = false;
            // Same two-ended trim as above, applied to the text inside the quotes.
            while (innerStart <= innerEnd) {
                char c = unquoted.charAt(innerStartFound ? innerEnd : innerStart);
                boolean blank = g8.y(c) || Character.getType(c) == Character.FORMAT;
                if (!innerStartFound) {
                    if (!blank) {
                        innerStartFound = true;
                    } else {
                        innerStart++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    innerEnd--;
                }
            }
            trimmed = unquoted.subSequence(innerStart, innerEnd + 1).toString();
        }
        // CR, LF and tab are dropped anywhere in the string, not just at the ends, so a URL split
        // across lines is rejoined.
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c != '\r' && c != '\n' && c != '\t') {
                cleaned.append(c);
            }
        }
        String result = cleaned.toString();
        String path;
        // An unparsable string leaves path empty, which skips the entity step; connectSource then
        // fails on the same string.
        try {
            path = new URL(result).getPath();
        } catch (Throwable unused) {
            path = "";
        }
        // Xtream playlist links are often pasted with HTML-escaped query separators
        if (tf0.T(path, "/get.php", true)) {
            // The lookahead rewrites only an &amp; that comes just before one of the four names,
            // ignoring case, e.g. &amp;Output=ts but not &amp;foo=1.
            Pattern pattern = Pattern.compile("&amp;(?=(?:username|password|type|output)=)",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            result = pattern.matcher(result).replaceAll("&");
        }
        return result;
    }

    /**
     * Returns the first 2xx response still open, so the caller must close it; every other outcome
     * throws through reportFailure. The AssertionError throws that follow each reportFailure call
     * are never reached and only end the path for Java's flow rules. z selects API mode.
     */
    public static final ma0 connectSource(String str, boolean z) throws SourceConnectionException {
        StringBuilder stringBuilder = new StringBuilder("ACMETV source connection report\nEngine: OkHttp 4.12\n");
        String normalizeSourceUrl = normalizeSourceUrl(str);
        stringBuilder.append("Clipboard normalization: ");
        stringBuilder.append(!normalizeSourceUrl.equals(str));
        stringBuilder.append('\n');
        URL url;
        try {
            url = new URL(normalizeSourceUrl);
        } catch (Exception unused) {
            reportFailure(stringBuilder, "Enter a valid HTTP or HTTPS source URL");
            throw new AssertionError();
        }
        if (!ka.v(new String[]{"http", "https"}).contains(url.getProtocol())) {
            reportFailure(stringBuilder, "Enter a valid HTTP or HTTPS source URL");
            throw new AssertionError();
        }
        String profileCacheKey = (url.getProtocol() + "://" + url.getHost() + ":" + url.getPort()).concat(z ? "|api" : "|m3u");
        // Profiles index userAgents: 0 standard, 1 app, 2 browser, 3 legacy API
        List profiles;
        // API mode tries app, standard and legacy API; playlist mode tries standard, app and
        // browser.
        if (z) {
            profiles = ka.v(new Integer[]{1, 0, 3});
        } else {
            profiles = ka.v(new Integer[]{0, 1, 2});
        }
        // Try the profile that last worked for this source first
        Integer cachedProfile = (Integer) profileCache.get(profileCacheKey);
        int intValue;
        // The contains check only accepts a cached profile that is in this mode's list.
        if (cachedProfile != null && profiles.contains(cachedProfile.intValue())) {
            intValue = cachedProfile;
        } else {
            intValue = ((Number) ja.N(profiles)).intValue();
        }
        List preferred = ka.u(intValue);
        // Collects every profile except intValue, in list order, so intValue is not repeated among
        // the remaining entries.
        ArrayList otherProfiles = new ArrayList();
        for (Object next : profiles) {
            if (((Number) next).intValue() != intValue) {
                otherProfiles.add(next);
            }
        }
        ArrayList orderedProfiles = ja.R(preferred, otherProfiles);
        if (z) {
            stringBuilder.append("Mode: Xtream API compatibility\n");
        }
        // A new client is built for this call from the shared client's values; j is then replaced,
        // and v as well in API mode.
        b50 b50 = new b50();
        b50.a = httpClient.j;
        b50.b = httpClient.k;
        pa.L(httpClient.l, b50.c);
        pa.L(httpClient.m, b50.d);
        b50.e = httpClient.n;
        b50.f = httpClient.o;
        b50.g = httpClient.p;
        b50.h = httpClient.q;
        b50.i = httpClient.r;
        b50.j = httpClient.s;
        b50.k = httpClient.t;
        b50.l = httpClient.u;
        b50.m = httpClient.v;
        b50.n = httpClient.w;
        b50.o = httpClient.x;
        b50.p = httpClient.y;
        b50.q = httpClient.z;
        b50.r = httpClient.A;
        b50.s = httpClient.B;
        b50.t = httpClient.C;
        b50.u = httpClient.D;
        b50.v = httpClient.E;
        b50.w = httpClient.F;
        b50.x = httpClient.G;
        b50.y = httpClient.H;
        b50.z = httpClient.I;
        b50.A = httpClient.J;
        b50.j = new ir(1);
        if (z) {
            b50.v = kk0.b(90L);
        }
        c50 c50 = new c50(b50);
        int size = orderedProfiles.size();
        int lastStatus = 0;
        // The outer loop walks the profiles in order. The inner loop follows at most six hops for
        // one profile, with a fresh visited set each time.
        for (int i7 = 0; i7 < size; i7++) {
            int profile = ((Number) orderedProfiles.get(i7)).intValue();
            HashSet visited = new HashSet();
            URL current = url;
            int hop = 0;
            while (hop < 6) {
                // A URL seen twice in one profile's chain ends the whole probe instead of moving
                // on to another profile.
                if (!visited.add(current.toExternalForm())) {
                    reportFailure(stringBuilder, "Source redirect loop detected");
                    throw new AssertionError();
                }
                ia0 request;
                try {
                    g1 requestBuilder = new g1(7);
                    requestBuilder.m(current.toExternalForm());
                    requestBuilder.f("Accept", "*/*");
                    if (z) {
                        String str4 = (String) userAgents.get(profile);
                        if (str4 != null) {
                            requestBuilder.f("User-Agent", str4);
                        }
                        requestBuilder.f("Accept", "application/json");
                        if (profile == 3) {
                            requestBuilder.f("Accept-Encoding", "identity");
                        }
                    } else {
                        String str5 = (String) userAgents.get(profile);
                        if (str5 != null) {
                            requestBuilder.f("User-Agent", str5);
                        }
                    }
                    request = requestBuilder.b();
                } catch (IllegalArgumentException unused) {
                    reportFailure(stringBuilder, "Source URL contains invalid characters");
                    throw new AssertionError();
                }
                ma0 response;
                try {
                    response = new d90(c50, request).c();
                } catch (IOException e) {
                    reportFailure(stringBuilder.append("Transport exception: ").append(e.getClass().getSimpleName()).append('\n'), "Source connection failed; check the URL, network and provider");
                    throw new AssertionError();
                }
                stringBuilder.append("Profile ");
                // The profile index picks the label, e.g. 3 gives legacy-api; hops count from 0.
                stringBuilder.append((String) ka.v(new String[]{"standard", "app", "browser", "legacy-api"}).get(profile));
                stringBuilder.append(", hop ");
                stringBuilder.append(hop);
                stringBuilder.append(": ");
                String serverHeader = ma0.g(response, "Server");
                if (serverHeader == null) {
                    serverHeader = "";
                }
                String str2 = serverHeader.toLowerCase(Locale.ROOT);
                String str3 = null;
                // The loop stops at the first listed name that matches the lowercased Server
                // header; no match, or an absent header, reports other.
                Iterator it = ka.v(new String[]{"cloudflare", "nginx", "envoy", "apache", "litespeed"}).iterator();
                while (it.hasNext()) {
                    String candidate = (String) it.next();
                    if (lf0.Y(str2, candidate, false)) {
                        str3 = candidate;
                        break;
                    }
                }
                if (str3 == null) {
                    str3 = "other";
                }
                String str6 = ma0.g(response, "Content-Type");
                if (str6 == null) {
                    str6 = "";
                }
                String lowerCase = str6.toLowerCase(Locale.ROOT);
                String type;
                // Tested in this order, so a value matching both mpegurl and json is reported as
                // M3U; a missing header gives unspecified.
                if (lf0.Y(lowerCase, "mpegurl", false)) {
                    type = "M3U";
                } else if (lf0.Y(lowerCase, "json", false)) {
                    type = "JSON";
                } else if (lf0.Y(lowerCase, "html", false)) {
                    type = "HTML";
                } else if (lowerCase.length() == 0) {
                    type = "unspecified";
                } else {
                    type = "other";
                }
                int code = response.m;
                String body;
                // Success bodies are not read here, which leaves the content for the caller.
                if (200 <= code && code < 300) {
                    body = "not sampled";
                } else {
                    // Sample the body of unsuccessful responses to classify the failure
                    try {
                        // Any failure while reading or decoding the body is caught below and
                        // logged as unreadable; it does not end the probe.
                        j90 peeked = response.i();
                        f7 source = (f7) peeked.n;
                        String text;
                        try {
                            Charset charset = kk0.q(source, peeked.h());
                            text = source.t(source.k, charset);
                        } catch (Throwable e) {
                            cn0.q(source, e);
                            throw e;
                        }
                        String lowerText = text.toLowerCase(Locale.ROOT);
                        // Earlier branches win, e.g. a body with both captcha and unauthorized is
                        // reported as a browser challenge.
                        if (lf0.f0(lowerText)) {
                            body = "empty";
                        } else if (lf0.Y(lowerText, "challenge", false) || lf0.Y(lowerText, "captcha", false)) {
                            body = "browser challenge";
                        } else if (lf0.Y(lowerText, "expired", false)) {
                            body = "expiry message";
                        } else if (lf0.Y(lowerText, "invalid password", false) || lf0.Y(lowerText, "invalid username", false) || lf0.Y(lowerText, "unauthorized", false)) {
                            body = "account rejection";
                        } else if (lf0.Y(lowerText, "maximum connections", false) || lf0.Y(lowerText, "connection limit", false)) {
                            body = "connection limit message";
                        } else if (lf0.Y(lowerText, "<html", false) || lf0.Y(lowerText, "<!doctype", false)) {
                            body = "HTML message";
                        } else {
                            body = "text or binary message";
                        }
                    } catch (Throwable unused) {
                        body = "unreadable";
                    }
                }
                stringBuilder.append("HTTP " + response.m + "; protocol=" + response.k + "; server=" + str3 + "; type=" + type + "; body=" + body);
                stringBuilder.append('\n');
                lastStatus = response.m;
                // A redirect closes this response and moves on to Location. A redirect on hop 5 is
                // refused, so one profile makes at most six requests.
                if (ka.v(new Integer[]{301, 302, 303, 307, 308}).contains(lastStatus)) {
                    String location = ma0.g(response, "Location");
                    response.close();
                    if (hop == 5) {
                        reportFailure(stringBuilder, "Source exceeded the redirect limit");
                        throw new AssertionError();
                    }
                    if (location == null || lf0.f0(location)) {
                        reportFailure(stringBuilder, "Source redirect is missing its destination");
                        throw new AssertionError();
                    }
                    // resolveRedirect's own message becomes the report's Result line.
                    try {
                        current = resolveRedirect(current, location);
                    } catch (SourceConnectionException e) {
                        String message = e.getMessage();
                        reportFailure(stringBuilder, message == null ? "" : message);
                        throw new AssertionError();
                    }
                    hop++;
                    continue;
                }
                int status = response.m;
                if (200 <= status && status < 300) {
                    // The whole cache is emptied once it holds 128 entries, which bounds its size
                    // without tracking age.
                    if (profileCache.size() >= 128) {
                        profileCache.clear();
                    }
                    profileCache.put(profileCacheKey, profile);
                    // A successful call also leaves its report in lastReport.
                    ErrorCodes.lastReport = stringBuilder.append("Result: HTTP response received; playlist content checked separately\n").toString();
                    return response;
                }
                // Checked before the retry rule, so a challenge header stops the probe even on a
                // 403.
                boolean challenged = tf0.U(ma0.g(response, "cf-mitigated"), "challenge");
                response.close();
                if (challenged) {
                    reportFailure(stringBuilder, "Provider returned a browser verification challenge; an app-compatible provider endpoint is required");
                    throw new AssertionError();
                }
                // Only these statuses are worth retrying with the next profile
                if (!ka.v(new Integer[]{403, 461, 884}).contains(lastStatus)) {
                    reportFailure(stringBuilder, "Server returned HTTP " + lastStatus);
                    throw new AssertionError();
                }
                // Leaves only the hop loop; the for loop goes on with the next profile.
                break;
            }
        }
        // Reached only when every profile ended in a retryable status; lastStatus holds the last
        // attempt's code.
        reportFailure(stringBuilder, "Server returned HTTP " + lastStatus + " after connection compatibility checks");
        throw new AssertionError();
    }

    /**
     * Playlist-mode shortcut; as with connectSource, the caller must close the returned response.
     */
    public static ma0 connectM3u(String str) throws SourceConnectionException {
        return connectSource(str, false);
    }

    // Finishes and publishes the report, then always throws
    public static final void reportFailure(StringBuilder stringBuilder, String message) throws SourceConnectionException {
        // Callers pass their shared builder, so every hop line comes before this Result line.
        stringBuilder.append("Result: ");
        stringBuilder.append(message);
        stringBuilder.append('\n');
        ErrorCodes.lastReport = stringBuilder.toString();
        throw new SourceConnectionException(message);
    }

    public static final URL resolveRedirect(URL url, String location) throws SourceConnectionException {
        URL resolved;
        try {
            resolved = new URL(url, location);
        } catch (Exception unused) {
            throw new SourceConnectionException("Source returned an invalid redirect");
        }
        if (!ka.v(new String[]{"http", "https"}).contains(resolved.getProtocol())) {
            throw new SourceConnectionException("Source returned an unsupported redirect");
        }
        if (cn0.c(url.getProtocol(), "https") && cn0.c(resolved.getProtocol(), "http")) {
            throw new SourceConnectionException("Source redirects HTTPS to insecure HTTP; use the provider's correct URL");
        }
        return resolved;
    }

    static {
        // Built once at class load; connectSource copies these values into each per-call builder.
        b50 b50 = new b50();
        b50.w = kk0.b(10L);
        b50.x = kk0.b(20L);
        // Redirects are followed manually so every hop can be checked
        b50.h = false;
        b50.i = false;
        httpClient = new c50(b50);
        userAgents = ka.v(new String[]{null, "ACMETVPlayer/5.0", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) ACMETVPlayer/5.0 Mobile Safari/537.36", "IPTV Smarters Pro"});
        profileCache = new ConcurrentHashMap();
    }
}
