/*
 * Answers listing requests for one channel as a coroutine body (SuspendLambda plus Function2), so
 * that invoke or create always runs a fresh instance on the fields captured here. Both branches
 * follow the same path: find the channel's provider and a non-empty channel id, and return a
 * cached list if it is younger than 300 clock units. Otherwise they fetch "get_simple_data_table"
 * through the cache's parser, parse "epg_listings", filter, drop duplicates by start, stop and
 * title, sort, and store the list with a timestamp. The EpgCache instance supplies the clock, the
 * parser, decodeTitle and the two ConcurrentHashMaps that every fetcher built on it shares.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches EPG listings for a channel, cached per provider and channel.
// Kind 0 loads all listings; any other kind loads only finished listings that are archived.
public final class EpgListingsFetcher extends SuspendLambda 
        implements Function2 {

    /**
     * Selects the branch in invokeSuspend; create keeps 0 as 0 and turns every other value into 1.
     */
    public final int kind;
    public final EpgCache cache;
    public final ChannelEntry request;
    public final List channels;

    public EpgListingsFetcher(EpgCache cache, ChannelEntry channel, 
            List channels, Continuation continuation, int kind) {
        super(continuation);
        this.kind = kind;
        this.cache = cache;
        this.request = channel;
        this.channels = channels;
    }

    @Override
    public Continuation create(Continuation continuation, Object channel) {
        // The channel argument is ignored, because the request and the channel list always come
        // from this instance's fields.
        switch (this.kind) {
            case 0:
                return new EpgListingsFetcher(
                        this.cache, this.request, this.channels, continuation, 0);
            default:
                return new EpgListingsFetcher(
                        this.cache, this.request, this.channels, continuation, 1);
        }
    }

    @Override
    public Object invoke(Object channel, Object continuation) {
        // Each call builds a new fetcher through create and runs it with Unit, so one instance can
        // serve repeated invocations without carrying state between them.
        return ((EpgListingsFetcher) 
                create((Continuation) continuation, channel))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            CollectionUtil.requireNonNull(result);

            EpgCache cache = this.cache;
            // The value of now() is only compared by difference against 300 and stored as a
            // timestamp, so it must be a Number in the same units every time.
            ClickAction clock = (ClickAction) cache.clock;

            switch (this.kind) {
                case 0: {
                    // Keys are KeyValue(provider, channelId) and values are KeyValue(timestamp,
                    // sorted list). A hit depends on KeyValue equality, because each lookup builds
                    // a new key.
                    ConcurrentHashMap cacheMap = (ConcurrentHashMap) cache.listingsCache;

                    Provider provider = EpgCache.findProvider(this.request, this.channels);

                    // When no provider or channel id is found, an empty list is returned.
                    if (provider == null) {
                        return new ArrayList();
                    }

                    String channelId = JsonUtils.getChannelId(this.request);
                    // An empty id is turned into null so that absent and empty ids take the same
                    // exit.
                    if (StringUtils.isEmpty(channelId)) {
                        channelId = null;
                    }

                    if (channelId == null) {
                        return new ArrayList();
                    }

                    // Check cache
                    Object cachedResult = cacheMap.get(new KeyValue(provider, channelId));
                    // Example: an entry stored at 1000 is returned while now is 1299, since 299 <
                    // 300. At 1300 the difference is 300 and the list is fetched again.
                    if (cachedResult != null) {
                        long now = ((Number) clock.now()).longValue();
                        long cachedTime = ((Number) ((KeyValue) cachedResult).first).longValue();
                        if (now - cachedTime < 300L) {
                            return ((KeyValue) cachedResult).second;
                        }
                    }

                    // Runs only on a cache miss, before the request is built and sent.
                    EpgCache.ensureLoaded(cache, provider);

                    ResponseParser parser = (ResponseParser) cache.parser;
                    String response = (String) parser.fetch(
                            provider.createRequest("get_simple_data_table", channelId));

                    // Malformed JSON throws here and leaves through the catch at the end. A
                    // response without "epg_listings" yields an empty list, which is cached like
                    // any other result.
                    JSONObject json = new JSONObject(response);
                    JSONArray listingsArray = json.optJSONArray("epg_listings");
                    if (listingsArray == null) {
                        listingsArray = new JSONArray();
                    }

                    ArrayList listings = new ArrayList();
                    // Parse and dedupe listings
                    int length = listingsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject listing = listingsArray.optJSONObject(i);
                        if (listing != null) {
                            // optLong gives 0 for a missing key, so a listing without timestamps
                            // fails the check below. A listing whose stop equals its start is also
                            // dropped.
                            long startTimestamp = listing.optLong("start_timestamp");
                            long stopTimestamp = listing.optLong("stop_timestamp");

                            if (startTimestamp > 0 && stopTimestamp > startTimestamp) {
                                String title = listing.optString("title", "");
                                title = EpgCache.decodeTitle(cache, title);

                                String startText = listing.optString("start", "");
                                // Only the value 1 counts as archived. A missing key reads as 0,
                                // so it gives false.
                                boolean hasArchive = listing.optInt("has_archive") == 1;

                                listings.add(new ArchiveEntry(title, 
                                        startTimestamp, stopTimestamp, startText, hasArchive));
                            }
                        }
                    }

                    // The first occurrence of each (start, stop, title) triple wins, judged by
                    // CatalogSection equality, and later copies are dropped before sorting.
                    HashSet seen = new HashSet();
                    ArrayList deduped = new ArrayList();
                    Iterator it = listings.iterator();

                    while (it.hasNext()) {
                        Object listing = it.next();
                        CatalogSection key = new CatalogSection(
                                ((ArchiveEntry) listing).startTime, 
                                ((ArchiveEntry) listing).stopTime, 
                                ((ArchiveEntry) listing).title);
                        if (seen.add(key)) {
                            deduped.add(listing);
                        }
                    }

                    // Sort the listings
                    List sorted = SetConverter.toSortedList(deduped, 
                            new OrderComparator(0));

                    Object cacheKey = new KeyValue(provider, channelId);
                    Object resultValue = sorted;
                    // The timestamp is read after the fetch and parse, so the 300-unit freshness
                    // window starts when the result is stored.
                    Object timestamp = clock.now();

                    // Overwrites any stale entry for the same provider and channel.
                    cacheMap.put(cacheKey, new KeyValue(timestamp, resultValue));

                    return sorted;
                }
                default: {
                    // Uses a separate map from the kind 0 branch, so the two kinds never return
                    // each other's cached lists for the same channel.
                    ConcurrentHashMap cacheMap = (ConcurrentHashMap) cache.archiveCache;

                    Provider provider = EpgCache.findProvider(this.request, this.channels);

                    if (provider == null) {
                        return new ArrayList();
                    }

                    String channelId = JsonUtils.getChannelId(this.request);
                    if (StringUtils.isEmpty(channelId)) {
                        channelId = null;
                    }

                    if (channelId == null) {
                        return new ArrayList();
                    }

                    // Check cache
                    Object cachedResult = cacheMap.get(new KeyValue(provider, channelId));
                    if (cachedResult != null) {
                        long now = ((Number) clock.now()).longValue();
                        long cachedTime = ((Number) ((KeyValue) cachedResult).first).longValue();
                        if (now - cachedTime < 300L) {
                            return ((KeyValue) cachedResult).second;
                        }
                    }

                    EpgCache.ensureLoaded(cache, provider);

                    ResponseParser parser = (ResponseParser) cache.parser;
                    String response = (String) parser.fetch(
                            provider.createRequest("get_simple_data_table", channelId));

                    JSONObject json = new JSONObject(response);
                    JSONArray listingsArray = json.optJSONArray("epg_listings");
                    if (listingsArray == null) {
                        listingsArray = new JSONArray();
                    }

                    ArrayList listings = new ArrayList();
                    // Read once, before parsing. It serves as the cutoff for finished listings, as
                    // the base of the archive window and as the cache timestamp.
                    long currentTime = ((Number) clock.now()).longValue();
                    // Parse finished, archived listings and dedupe them
                    int length = listingsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject listing = listingsArray.optJSONObject(i);
                        if (listing != null) {
                            // Only an explicit value other than 1 is skipped. A listing with no
                            // "has_archive" key is kept.
                            if (listing.has("has_archive") && listing.optInt("has_archive") != 1) {
                                continue;
                            }
                            long startTimestamp = listing.optLong("start_timestamp");
                            long stopTimestamp = listing.optLong("stop_timestamp");

                            // stopTimestamp <= currentTime keeps only listings that have already
                            // ended. One ending exactly now is kept.
                            if (startTimestamp > 0 && stopTimestamp > startTimestamp
                                    && stopTimestamp <= currentTime) {
                                // Skip listings older than the channel's archive window in days
                                ArchiveSettings archive = this.request.archiveSettings;
                                // If the settings are null or days is not positive, no age limit
                                // applies. Example: days 3 and currentTime 1000000 give a cutoff
                                // of 1000000 - 259200 = 740800, and any listing starting before
                                // that is skipped.
                                if ((archive != null ? archive.days : 0) > 0) {
                                    if (startTimestamp < currentTime - archive.days * 86400L) {
                                        continue;
                                    }
                                }

                                String title = listing.optString("title", "");
                                title = EpgCache.decodeTitle(cache, title);

                                String startText = listing.optString("start", "");

                                listings.add(new ArchivedProgram(title, 
                                        startTimestamp, stopTimestamp, startText));
                            }
                        }
                    }

                    HashSet seen = new HashSet();
                    ArrayList deduped = new ArrayList();
                    Iterator it = listings.iterator();

                    while (it.hasNext()) {
                        Object listing = it.next();
                        CatalogSection key = new CatalogSection(
                                ((ArchivedProgram) listing).startTime, 
                                ((ArchivedProgram) listing).stopTime, 
                                ((ArchivedProgram) listing).title);
                        if (seen.add(key)) {
                            deduped.add(listing);
                        }
                    }

                    // Sort the listings
                    List sorted = SetConverter.toSortedList(deduped, 
                            new OrderComparator(1));

                    Object cacheKey = new KeyValue(provider, channelId);
                    Object resultValue = sorted;
                    Long timestamp = Long.valueOf(currentTime);

                    cacheMap.put(cacheKey, new KeyValue(timestamp, resultValue));

                    return sorted;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable is rethrown as the same object, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
