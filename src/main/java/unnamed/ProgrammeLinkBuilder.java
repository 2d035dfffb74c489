/*
 * Serves programme-guide requests whose inputs come from a CallArguments object, with mode
 * choosing the operation. Each branch turns argument maps into ChannelEntry objects with
 * ModelParsing. It hands them, with the CacheHolder and channel list, to a job run through
 * PlayerUtils.blockOn, then turns the results back into plain maps and lists. Mode 0 reports
 * catch-up settings per channel, and modes 1 and 2 list programme slots. Any other mode builds a
 * catch-up playback URL for one programme, returning null when it cannot. Any exception, checked
 * or not, leaves produce() unwrapped.
 */
package unnamed;

import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class ProgrammeLinkBuilder implements Producer {

    /**
     * Chooses the branch of produce(): 0, 1, 2, or any other value for the link builder.
     */
    public final int mode;
    /**
     * Source of the call's named arguments such as items, item and programme.
     */
    public final CallArguments provider;
    /**
     * Passed to the jobs; its catchupCache is read as a TimeZoneCache when a link is built.
     */
    public final CacheHolder store;
    /**
     * Channel list passed to the jobs and used to find the account for a channel.
     */
    public final List channels;

    @Override
    public final Object produce() {
        try {
            switch (this.mode) {
                case 0: {
                    final CallArguments model = this.provider;
                    final CacheHolder cacheHolder = this.store;
                    final List list2 = this.channels;

                    Iterable list3 = (List) model.argument("items");

                    // A missing items argument is treated as an empty list, so the job is given no
                    // entries rather than a null list.
                    if (list3 == null) {
                        list3 = NoItems.LIST;
                    }

                    final ArrayList entries = new ArrayList(SizeHints.sizeHint(list3));

                    Iterator iterator = list3.iterator();

                    while (iterator.hasNext()) {
                        // Each element must be a Map; anything else fails the cast, and the
                        // exception leaves produce().
                        entries.add(ModelParsing.channelFromMap((Map) iterator.next()));
                    }

                    // Runs the catch-up job and takes its ImportResult, whose entries and failed
                    // fields make up the reply.
                    ImportResult feedback = (ImportResult) PlayerUtils.blockOn(
                            new CatchupEntriesJob(cacheHolder, entries, list2, model, null));
                    List<ChannelEntry> entrysOut = feedback.entries;

                    final ArrayList entriesOut = new ArrayList(SizeHints.sizeHint(entrysOut));

                    for (ChannelEntry entrysOut0 : entrysOut) {
                        Catchup catchup = entrysOut0.catchup;
                        // A channel without catchup settings is reported with a null mode and 0
                        // days, so every returned entry has all three keys.
                        ValuePair pairmode = new ValuePair("mode", catchup != null ? catchup.mode : null);
                        ValuePair pairdays = new ValuePair("days", catchup != null ? catchup.days : 0);
                        ValuePair pairstreamId = new ValuePair("streamId", entrysOut0.streamId);
                        entriesOut.add(MapUtils.mapOf(new ValuePair[]{pairmode, pairdays, pairstreamId}));
                    }

                    ValuePair pairfailed = new ValuePair("failed", feedback.failed);
                    ValuePair pairentries = new ValuePair("entries", entriesOut);
                    // Reply shape: entries is a list of mode, days and streamId maps, and failed
                    // is copied as-is from the job result.
                    return MapUtils.mapOf(new ValuePair[]{pairentries, pairfailed});
                }
                case 1: {
                    CallArguments channelIn = this.provider;
                    CacheHolder provider = this.store;
                    List list = this.channels;

                    Object item = channelIn.argument("item");
                    // The item argument is required; when it is absent, requireNonNull throws a
                    // NullPointerException out of produce().
                    Objects.requireNonNull(item);

                    ChannelEntry channel = ModelParsing.channelFromMap((Map) item);
                    // ProgrammesJob with flag 0 is read as ProgrammeSlot elements here, while case
                    // 2 passes 1 and reads ArchivedProgramme elements; the casts below assume that
                    // pairing.
                    Iterable entrys = (Iterable) PlayerUtils.blockOn(new ProgrammesJob(provider, channel, list, null, 0));

                    final ArrayList entrysIn = new ArrayList(SizeHints.sizeHint(entrys));

                    Iterator iterator2 = entrys.iterator();

                    while (iterator2.hasNext()) {
                        ProgrammeSlot entry = (ProgrammeSlot) iterator2.next();

                        // Each slot becomes a map with title, start, end and serverStart.
                        ValuePair pairtitle = new ValuePair("title", entry.title);
                        ValuePair pairstart = new ValuePair("start", entry.start);
                        ValuePair pairend = new ValuePair("end", entry.end);
                        ValuePair pairserverStart = new ValuePair("serverStart", entry.serverStart);
                        entrysIn.add(MapUtils.mapOf(new ValuePair[]{pairtitle, pairstart, pairend, pairserverStart}));
                    }
                    return entrysIn;
                }
                case 2: {
                    CallArguments argumentsIn = this.provider;
                    CacheHolder providerIn = this.store;
                    List listIn = this.channels;

                    Object itemIn = argumentsIn.argument("item");
                    Objects.requireNonNull(itemIn);

                    ChannelEntry channelIn2 = ModelParsing.channelFromMap((Map) itemIn);
                    Iterable entrys2 = (Iterable) PlayerUtils.blockOn(new ProgrammesJob(providerIn, channelIn2, listIn, null, 1));

                    final ArrayList entries2 = new ArrayList(SizeHints.sizeHint(entrys2));

                    Iterator iterator3 = entrys2.iterator();

                    while (iterator3.hasNext()) {
                        ArchivedProgramme entry2 = (ArchivedProgramme) iterator3.next();

                        ValuePair pairtitle = new ValuePair("title", entry2.title);
                        ValuePair pairstart = new ValuePair("start", entry2.start);
                        ValuePair pairend = new ValuePair("end", entry2.end);
                        ValuePair pairserverStart = new ValuePair("serverStart", entry2.serverStart);
                        // Same fields as case 1, plus archive.
                        ValuePair pairarchive = new ValuePair("archive", entry2.archive);
                        entries2.add(MapUtils.mapOf(
                                new ValuePair[]{pairtitle, pairstart, pairend, pairserverStart, pairarchive}));
                    }
                    return entries2;
                }
                default: {
                    final CallArguments channelData = this.provider;
                    final CacheHolder c = this.store;
                    final List channels2 = this.channels;

                    Object itemData = channelData.argument("item");
                    Objects.requireNonNull(itemData);
                    final ChannelEntry cha = ModelParsing.channelFromMap((Map) itemData);

                    // The programme map must carry numeric start and end values; serverStart is
                    // kept only when it is a String.
                    Object programData = channelData.argument("programme");
                    Objects.requireNonNull(programData);
                    final Map pro = (Map) programData;
                    final TimeZoneCache cache = (TimeZoneCache) c.catchupCache;

                    pro.get("title");
                    Object startValue = pro.get("start");
                    Objects.requireNonNull(startValue);
                    // start and end are treated as epoch seconds: they are compared with the clock
                    // value and multiplied by 1000 to build a Date.
                    final long start = ((Number) startValue).longValue();
                    Object endValue = pro.get("end");
                    Objects.requireNonNull(endValue);
                    final long end = ((Number) endValue).longValue();
                    Object serverStartValue = pro.get("serverStart");
                    final String serverStart = serverStartValue instanceof String ? (String) serverStartValue : null;

                    // A missing or non-string serverStart becomes empty text, which counts as
                    // blank in the checks below.
                    String serverStartText = serverStart == null ? "" : serverStart;
                    final ConcurrentHashMap providers = (ConcurrentHashMap) cache.zones;
                    // Account matched to this channel from channels2; null when none matches,
                    // which rules out the account-based link.
                    final XtreamAccount prv = TimeZoneCache.accountFor(cha, channels2);
                    Catchup catchup = cha.catchup;

                    // Xtream links without a server start time need the provider's time zone first.
                    if (!Equality.areEqual(catchup != null ? catchup.mode : null, "xc")
                            || !TextChecks.isBlank(serverStartText)
                            || prv != null && providers.containsKey(prv)) {

                        // Current time from the cache's clock producer, in the same units as start
                        // and end.
                        long l = ((Number) ((Producer) cache.clock).produce()).longValue();
                        // Uses the cached zone for the account, and falls back to UTC when there
                        // is no account or no entry.
                        TimeZone timeZone = prv != null ? (TimeZone) providers.get(prv) : null;

                        if (timeZone == null) {
                            timeZone = TimeZone.getTimeZone("UTC");
                        }

                        String str = cha.url;

                        if (catchup != null) {
                            String a = catchup.mode;

                            // Only finished programmes qualify: start must be non-negative, end
                            // must be after start, and end must not be later than now. With now
                            // 10000, start 6000 and end 9000 pass, but end 10500 fails because the
                            // programme is still running.
                            if (start >= 0L && end > start && start < l && end <= l) {
                                int days = catchup.days;

                                // A positive days value limits how far back a programme may start.
                                // With days 2 and now 200000, start must be at least 200000 -
                                // 172800 = 27200. Zero or negative days means no limit.
                                if (days <= 0 || start >= l - days * 86400L) {
                                    // Programme length, used for the minutes count and the
                                    // duration placeholders.
                                    long delta = end - start;

                                    // Account-based modes need both an account and a non-blank
                                    // stream id; otherwise the method ends with null.
                                    if (ListHelpers.listOf(new String[]{"xc", "xtream", "xtream-codes"}).contains(a)) {
                                        XtreamAccount selected = prv;
                                        if (selected != null) {
                                            String rdString = PlayerUtils.streamIdOf(cha);

                                            if (TextChecks.isBlank(rdString)) {
                                                rdString = null;
                                            }

                                            if (rdString != null) {
                                                String startText = serverStartText;
                                                // The server start text is used only if it begins
                                                // like yyyy-MM-dd HH:mm; other text falls back to
                                                // formatting start.
                                                Pattern startPattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*");
                                                if (!startPattern.matcher(startText).matches()) {
                                                    startText = null;
                                                }

                                                String checkZ;

                                                if (startText != null) {
                                                    // Cuts the text to 16 characters, swaps the space
                                                    // for a colon, then turns the final :HH:mm into
                                                    // :HH-mm. Text shaped yyyy-MM-dd HH:mm:ss therefore
                                                    // becomes yyyy-MM-dd:HH-mm.
                                                    checkZ = TextChecks.take(startText, 16).replace(' ', ':');
                                                    checkZ = Pattern.compile(":(\\d{2}):(\\d{2})$").matcher(checkZ)
                                                            .replaceAll(":$1-$2");
                                                } else {
                                                    // Without usable server text, start is formatted in
                                                    // the account's zone, or UTC, into the same
                                                    // yyyy-MM-dd:HH-mm shape.
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
                                                    sdf.setTimeZone(timeZone);
                                                    checkZ = sdf.format(new Date(start * 1000L));
                                                }

                                                Object result$iv;
                                                try {
                                                    // The extension follows the channel URL: a path
                                                    // ending in .m3u8 gives m3u8, while any other path,
                                                    // a null path or an unparsable URL gives ts.
                                                    String path = new URI(str).getPath();
                                                    Objects.requireNonNull(path);
                                                    result$iv = TextReplace.endsWith(path, ".m3u8", false);
                                                } catch (Throwable th) {
                                                    result$iv = new ErrorWrapper(th);
                                                }

                                                final String path2 = ((Boolean) (result$iv instanceof ErrorWrapper
                                                        ? Boolean.FALSE : result$iv)) ? "m3u8" : "ts";
                                                final String user = selected.username;
                                                final String password = selected.password;

                                                // URLEncoder writes spaces as +, so those are turned
                                                // into %20. The result is
                                                // baseUrl/timeshift/user/password/minutes/start/streamId.ext,
                                                // where minutes rounds the duration up, so a delta
                                                // of 3601 gives 61.
                                                return selected.baseUrl + "/timeshift/" + TextReplace.replace(
                                                        URLEncoder.encode(user, "UTF-8"), "+", "%20") + "/"
                                                        + TextReplace.replace(
                                                        URLEncoder.encode(password, "UTF-8"), "+", "%20") + "/"
                                                        + (int) Math.ceil((double) delta / 60.0) + "/"
                                                        + checkZ + "/" + rdString + "." + path2;
                                            }
                                        }
                                    } else {
                                        // Other modes use the catchup source as a URL template.
                                        String patternStr = catchup.source;

                                        // shift mode with no template adds utc and lutc query
                                        // parameters, using & when the URL already has a ?. Start
                                        // 100 and now 500 add ?utc=100&lutc=500 to a URL without
                                        // one.
                                        if (Equality.areEqual(a, "shift") && TextChecks.isBlank(patternStr)) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append(str);
                                            sb.append(TextChecks.containsChar(str, '?') ? "&" : "?");
                                            sb.append("utc=");
                                            sb.append(start);
                                            sb.append("&lutc=");
                                            sb.append(l);
                                            return sb.toString();
                                        }

                                        String[] elements = new String[]{"default", "append", "shift", "flussonic"};

                                        // A template is applied only for these four modes and a
                                        // non-blank source; any other combination ends with null.
                                        if (!TextChecks.isBlank(patternStr) && ListHelpers.listOf(elements).contains(a)) {
                                            String patternStrOut = patternStr;

                                            // Placeholder values: utc and start are start, utcend
                                            // and end are end, duration is end minus start,
                                            // duration_min is that rounded up to minutes, offset
                                            // is now minus start, and lutc is now.
                                            ValuePair[] pairs = new ValuePair[]{
                                                    new ValuePair("utc", start),
                                                    new ValuePair("start", start),
                                                    new ValuePair("utcend", end),
                                                    new ValuePair("end", end),
                                                    new ValuePair("duration", delta),
                                                    new ValuePair("duration_min", (int) Math.ceil((double) delta / 60.0)),
                                                    new ValuePair("offset", l - start),
                                                    new ValuePair("lutc", l)
                                            };

                                            Map valueMap = MapUtils.mapOf(pairs);

                                            for (Iterator it = valueMap.entrySet().iterator(); it.hasNext(); ) {
                                                Map.Entry next = (Map.Entry) it.next();
                                                String key = (String) next.getKey();
                                                Object val = next.getValue();
                                                patternStrOut = TextReplace.replace(patternStrOut, "{" + key + "}", val.toString());
                                            }

                                            // Date placeholders Y, m, d, H, M and S are filled
                                            // from start, formatted in the account's zone or UTC;
                                            // the case of m and M separates month from minute.
                                            ValuePair[] formatPairs = new ValuePair[]{
                                                    new ValuePair("Y", "yyyy"),
                                                    new ValuePair("m", "MM"),
                                                    new ValuePair("d", "dd"),
                                                    new ValuePair("H", "HH"),
                                                    new ValuePair("M", "mm"),
                                                    new ValuePair("S", "ss")
                                            };

                                            for (Iterator it = MapUtils.mapOf(formatPairs).entrySet().iterator(); it.hasNext(); ) {
                                                Map.Entry next = (Map.Entry) it.next();
                                                String key = (String) next.getKey();
                                                String val = (String) next.getValue();
                                                String keyTag = "{" + key + "}";
                                                SimpleDateFormat sdf = new SimpleDateFormat(val, Locale.US);
                                                sdf.setTimeZone(timeZone);
                                                patternStrOut = TextReplace.replace(patternStrOut, keyTag,
                                                        sdf.format(new Date(start * 1000L)));
                                            }

                                            Pattern placeholder = Pattern.compile("\\{[^}]+\\}");

                                            // Any brace placeholder still left after both passes
                                            // means the template had an unreplaced key, and no
                                            // link is returned.
                                            if (!placeholder.matcher(patternStrOut).find()) {

                                                // append mode treats the filled template as a suffix
                                                // of the channel URL; the other modes use it as the
                                                // whole URL.
                                                if (Equality.areEqual(a, "append")) {
                                                    patternStrOut = str + patternStrOut;
                                                }

                                                String[] stringArr = new String[]{"http", "https"};
                                                Object uriResult;
                                                try {
                                                    uriResult = ListHelpers.listOf(stringArr)
                                                            .contains(new URI(patternStrOut).getScheme());
                                                } catch (Throwable th) {
                                                    uriResult = new ErrorWrapper(th);
                                                }

                                                // Only an absolute http or https URL is returned; a
                                                // parse failure or any other scheme leads to null.
                                                if ((Boolean) (uriResult instanceof ErrorWrapper ? Boolean.FALSE : uriResult)) {
                                                    return patternStrOut;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached whenever any condition above fails.
                    return null;
                }
            }
        } catch (Throwable undeclared) {
            // Checked exceptions, such as the one URLEncoder.encode declares, leave produce() as
            // they are, without being wrapped.
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The iptvProvider argument is stored as provider, and mode comes last, unlike the field
     * order.
     */
    public ProgrammeLinkBuilder(CallArguments iptvProvider, CacheHolder store, List channels, int mode) {
        this.mode = mode;
        this.provider = iptvProvider;
        this.store = store;
        this.channels = channels;
    }
}
