/*
 * Runs one of two catalog jobs chosen by kind, with call supplying the arguments and receiver the
 * object each job works on. Kind 0 saves a source's catalog to a target file that must lie inside
 * the activity's files directory. It writes either the M3U text or an API export, falls back from
 * one to the other, and joins the error texts in ErrorCodes.lastError. Any other kind loads series
 * episodes or movie details for one channel entry. It reads a per-entry JSON cache while holding
 * the lock on the matching MetadataCache, downloads into a size-capped temp file when needed, and
 * returns the result as nested maps. Every throwable leaves call unwrapped through sneakyThrow.
 */
package unnamed;

import com.cymevia.player.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds the job selector and its inputs; call() reads them afresh on every invocation and keeps no
 * other state of its own.
 */
public final class CatalogTask implements ClickAction {
    /**
     * 0 selects the catalog save; every other value selects the series or movie details load.
     */
    public final int kind;
    /**
     * Cast to MainActivity for kind 0 and to CacheHolder otherwise, so a mismatched pair fails
     * with ClassCastException inside call().
     */
    public final Object receiver;
    public final ChannelCall call;

    public CatalogTask(int kind, ChannelCall call, Object receiver) {
        this.kind = kind;
        this.call = call;
        this.receiver = receiver;
    }

    @Override // unnamed.ClickAction
    public final Object call() {
        // The whole body sits in one try so that checked exceptions, such as IOException from
        // getCanonicalPath or URISyntaxException, can leave a method that declares none.
        try {
            switch (this.kind) {
                case 0: {
                    ChannelCall call = this.call;
                    MainActivity activity = (MainActivity) this.receiver;
                    int flags = MainActivity.flags;
                    // Holds the error text of an earlier failed attempt so it can be joined with
                    // the next attempt's error; it stays empty while nothing has failed.
                    String fallbackError = "";
                    String target = (String) call.argument("target");
                    // A missing target becomes the empty path rather than a null argument to File.
                    File file = new File(target == null ? "" : target);
                    // Canonical paths resolve dot-dot segments and symbolic links, so a target
                    // such as files/../other is judged by where it really points.
                    String destinationPath = file.getCanonicalPath();
                    String canonicalPath = activity.getFilesDir().getCanonicalPath();
                    Map map;
                    // Only targets whose canonical path starts with the files directory path are
                    // written; any other target logs a warning and returns null instead of the ok
                    // map.
                    if (PathStrings.startsWithPath(destinationPath, canonicalPath, false)) {
                        String url = (String) call.argument("url");
                        if (url == null) {
                            url = "";
                        }
                        // Set when the preferApi argument matches Boolean.FALSE, so an absent or
                        // true flag tries the API first whenever a provider exists.
                        boolean preferM3u = StreamUtils.sameValue(call.argument("preferApi"), Boolean.FALSE);
                        // A null provider leaves only the plain M3U write below.
                        Provider provider = Providers.providerFor(ConnectionProbe.normalizeSourceUrl(url));
                        // Saves the catalog from the M3U playlist or the provider API, falling back to the other
                        saved:
                        {
                            // With M3U preferred, the plain write is tried first; if it fails, its
                            // error is kept and the API export runs next.
                            if (preferM3u && provider != null) {
                                try {
                                    StreamUtils.writeText(file, url);
                                    break saved;
                                } catch (CatalogException e) {
                                    // The failure text is taken from the shared
                                    // ErrorCodes.lastError so it can be prefixed to a later error.
                                    fallbackError = ErrorCodes.lastError;
                                }
                            }
                            if (provider != null) {
                                // The export goes to a sibling .api-tmp file first, so a failed
                                // export never replaces what is already at file.
                                File tempFile = new File(file.getPath() + ".api-tmp");
                                try {
                                    XtreamCatalog.exportCatalog(provider, tempFile);
                                    File parentFile = file.getParentFile();
                                    if (parentFile != null) {
                                        // Parent directories are created before the rename because
                                        // renameTo cannot move a file into a missing directory.
                                        parentFile.mkdirs();
                                    }
                                    // renameTo reports failure by returning false rather than
                                    // throwing, so the false result is turned into a
                                    // CatalogException that reaches the fallback handling below.
                                    if (!tempFile.renameTo(file)) {
                                        throw new CatalogException("API catalog cache could not be saved");
                                    }
                                    break saved;
                                } catch (CatalogException e) {
                                    String apiError = ErrorCodes.lastError;
                                    // When M3U was already tried, both routes have failed, so
                                    // lastError becomes "<m3u error>\nAPI fallback:\n<api error>"
                                    // and the API exception is rethrown without another M3U
                                    // attempt.
                                    if (preferM3u) {
                                        ErrorCodes.lastError = fallbackError + "\nAPI fallback:\n" + apiError;
                                        throw e;
                                    }
                                    // Otherwise the API error is kept and control falls through to
                                    // the M3U write.
                                    fallbackError = apiError;
                                } finally {
                                    // Runs on every path; after a successful rename the temp file
                                    // is gone, so this only removes what a failed export left.
                                    tempFile.delete();
                                }
                            }
                            // Reached when there is no provider, or when the preferred API export
                            // failed.
                            try {
                                StreamUtils.writeText(file, url);
                            } finally {
                                // Whether this write succeeds or throws, an earlier API error is
                                // put in front of lastError under an M3U fallback label; with no
                                // earlier failure lastError is left as it is.
                                if (!StringUtil.isEmpty(fallbackError)) {
                                    ErrorCodes.lastError = fallbackError + "\nM3U fallback:\n" + ErrorCodes.lastError;
                                }
                            }
                        }
                        // The caller receives {ok: true} once either route has saved the file.
                        map = Collections.singletonMap("ok", Boolean.TRUE);
                    } else {
                        Log2.warn("Failed requirement.");
                        map = null;
                    }
                    return map;
                }
                default: {
                    ChannelCall call = this.call;
                    CacheHolder cacheHolder = (CacheHolder) this.receiver;
                    Object argument = call.argument("item");
                    // The item argument must be a map describing one channel entry; its url
                    // selects the provider and, together with sourceId, keys the cache file.
                    ChannelEntry channelEntry = CommonUtils.toChannelEntry((Map) argument);
                    // refresh bypasses a usable cached file and forces a download; series selects
                    // the series branch over the movie branch.
                    boolean refresh = StreamUtils.sameValue(call.argument("refresh"), Boolean.TRUE);
                    boolean series = StreamUtils.sameValue(call.argument("series"), Boolean.TRUE);
                    // Counts downloaded bytes for the size caps; one counter is enough because
                    // each call downloads at most once.
                    long totalRead = 0L;
                    CatalogResult result;
                    load:
                    {
                        if (series) {
                            MetadataCache seriesCache = (MetadataCache) cacheHolder.seriesCache;
                            // Holding the series cache's lock serializes series loads through this
                            // cache object, so concurrent calls don't race on the same cache or
                            // temp files.
                            synchronized (seriesCache) {
                                Provider provider = Providers.providerFor(channelEntry.url);
                                if (provider == null) {
                                    throw new CatalogException("Series account information unavailable");
                                }
                                // An entry whose series id normalizes to empty is rejected before
                                // any file or network work.
                                if (StringUtil.isEmpty(XtreamCatalog.normalizeId(channelEntry.seriesId))) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                seriesCache.directory.mkdirs();
                                // The key is a name-based UUID of "sourceId|url", so the same pair
                                // always maps to the same <uuid>.json file, and two sources
                                // sharing a url get separate files.
                                byte[] bytes = (channelEntry.sourceId + "|" + channelEntry.url).getBytes(TextEncoding.charset);
                                String key = UUID.nameUUIDFromBytes(bytes).toString();
                                File file = new File(seriesCache.directory, key.concat(".json"));
                                // Cached series details are reused for up to six hours
                                if (!refresh && file.exists()
                                        && System.currentTimeMillis() - file.lastModified() < 21600000L) {
                                    try {
                                        // A cache file that fails to parse or parses to null
                                        // counts as a miss and leads to a fresh download.
                                        result = MetadataCache.parseSeries(provider, channelEntry, file);
                                    } catch (Throwable e) {
                                        result = null;
                                    }
                                    if (result != null) {
                                        break load;
                                    }
                                }
                                // A random suffix gives each download its own temp file beside the
                                // cache, so a partial download never touches the cached copy.
                                File tempFile = new File(seriesCache.directory, key + "." + UUID.randomUUID() + ".tmp");
                                try {
                                    // The series id is URL-encoded into the query;
                                    // try-with-resources closes the response even when the body is
                                    // missing or the cap is hit.
                                    try (HttpResponse response = ConnectionProbe.fetch(provider.apiUrl("get_series_info", "")
                                            + "&series_id=" + URLEncoder.encode(channelEntry.seriesId, "UTF-8"), true)) {
                                        HttpBody body = response.body;
                                        if (body == null) {
                                            throw new CatalogException("Provider returned no series details");
                                        }
                                        try (InputStream stream = body.source().inputStream();
                                             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile), 8192)) {
                                            byte[] buffer = new byte[32768];
                                            while (true) {
                                                int read = stream.read(buffer);
                                                if (read < 0) {
                                                    break;
                                                }
                                                // The total is checked before the write, so the
                                                // chunk that crosses the limit is never written to
                                                // the temp file.
                                                totalRead += (long) read;
                                                // Series details are capped at 32 MiB
                                                if (totalRead > 33554432L) {
                                                    throw new CatalogException("Series details exceed the safe size limit");
                                                }
                                                output.write(buffer, 0, read);
                                            }
                                        }
                                    }
                                    // The download is parsed before it replaces the cache, so a
                                    // malformed response leaves the old cache file in place.
                                    result = MetadataCache.parseSeries(provider, channelEntry, tempFile);
                                    if (!tempFile.renameTo(file)) {
                                        throw new CatalogException("Series cache could not be saved");
                                    }
                                } catch (Exception e) {
                                    // On any failure, including network and parse errors, an
                                    // existing cache file of any age is used instead, so stale
                                    // data wins over an error.
                                    CatalogResult cached = null;
                                    if (file.exists()) {
                                        try {
                                            cached = MetadataCache.parseSeries(provider, channelEntry, file);
                                        } catch (Throwable readError) {
                                            cached = null;
                                        }
                                    }
                                    if (cached == null) {
                                        // A CatalogException keeps its own message; any other
                                        // exception is replaced by a generic retry message.
                                        if (e instanceof CatalogException) {
                                            throw e;
                                        }
                                        throw new CatalogException("Could not load series episodes; retry when connected");
                                    }
                                    result = cached;
                                } finally {
                                    // Removes the temp file on every path; after a successful
                                    // rename there is nothing left to delete.
                                    tempFile.delete();
                                }
                            }
                        } else {
                            MetadataCache movieCache = (MetadataCache) cacheHolder.movieCache;
                            synchronized (movieCache) {
                                Provider provider = Providers.providerFor(channelEntry.url);
                                if (provider == null) {
                                    // Without a provider the movie branch returns a CatalogResult
                                    // with null parts and the constant 7 instead of throwing,
                                    // unlike the series branch.
                                    result = new CatalogResult(null, null, 7);
                                } else {
                                    String vodId;
                                    try {
                                        // The vod id is the last path segment up to its dot, e.g.
                                        // a path ending in 1234.mkv gives 1234; a URL that fails
                                        // to parse gives the empty id.
                                        String path = new URI(channelEntry.url).getPath();
                                        vodId = StringUtil.substringBefore(StringUtil.lastPathSegment(path), '.');
                                    } catch (Throwable e) {
                                        vodId = "";
                                    }
                                    // Only ids of 1 to 20 digits are fetched; any other id,
                                    // including the empty one, gets the same no-data result as a
                                    // missing provider.
                                    Pattern pattern = Pattern.compile("[0-9]{1,20}");
                                    if (pattern.matcher(vodId).matches()) {
                                        movieCache.directory.mkdirs();
                                        byte[] bytes = (channelEntry.sourceId + "|" + channelEntry.url).getBytes(TextEncoding.charset);
                                        String key = UUID.nameUUIDFromBytes(bytes).toString();
                                        File file = new File(movieCache.directory, key.concat(".json"));
                                        File tempFile = new File(movieCache.directory, key + "." + UUID.randomUUID() + ".tmp");
                                        // Movie details have no age limit: any parsable cache file
                                        // is reused unless refresh is set.
                                        if (!refresh && file.exists()) {
                                            try {
                                                result = MetadataCache.parseMovie(file);
                                            } catch (Throwable e) {
                                                result = null;
                                            }
                                            if (result != null) {
                                                break load;
                                            }
                                        }
                                        try {
                                            try (HttpResponse response = ConnectionProbe.fetch(provider.apiUrl("get_vod_info", "")
                                                    + "&vod_id=" + URLEncoder.encode(vodId, "UTF-8"), true)) {
                                                HttpBody body = response.body;
                                                if (body == null) {
                                                    throw new CatalogException("Provider returned no movie details");
                                                }
                                                try (InputStream stream = body.source().inputStream();
                                                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile), 8192)) {
                                                    byte[] buffer = new byte[32768];
                                                    while (true) {
                                                        int read = stream.read(buffer);
                                                        if (read < 0) {
                                                            break;
                                                        }
                                                        totalRead += (long) read;
                                                        // Movie details are capped at 8 MiB
                                                        if (totalRead > 8388608L) {
                                                            throw new CatalogException("Movie details exceed the safe size limit");
                                                        }
                                                        output.write(buffer, 0, read);
                                                    }
                                                }
                                            }
                                            // As in the series branch, the download is parsed
                                            // before the rename so a bad response keeps the old
                                            // cache.
                                            result = MetadataCache.parseMovie(tempFile);
                                            if (!tempFile.renameTo(file)) {
                                                throw new CatalogException("Movie details could not be saved");
                                            }
                                        } catch (Exception e) {
                                            // Falls back to an existing cache file exactly as the
                                            // series branch does.
                                            CatalogResult cached = null;
                                            if (file.exists()) {
                                                try {
                                                    cached = MetadataCache.parseMovie(file);
                                                } catch (Throwable readError) {
                                                    cached = null;
                                                }
                                            }
                                            if (cached == null) {
                                                if (e instanceof CatalogException) {
                                                    throw e;
                                                }
                                                throw new CatalogException("Could not load movie details; retry when connected");
                                            }
                                            result = cached;
                                        } finally {
                                            tempFile.delete();
                                        }
                                    } else {
                                        result = new CatalogResult(null, null, 7);
                                    }
                                }
                            }
                        }
                    }
                    // The movie part becomes a flat metadata map of eleven fields, and each entry
                    // in channels becomes one 24-field map in the episodes list.
                    MovieInfo movieInfo = result.movie;
                    Map metadata = MapFactory.ofPairs(
                            new KeyValue("title", movieInfo.title),
                            new KeyValue("plot", movieInfo.plot),
                            new KeyValue("genre", movieInfo.genre),
                            new KeyValue("year", movieInfo.year),
                            new KeyValue("director", movieInfo.director),
                            new KeyValue("cast", movieInfo.cast),
                            new KeyValue("rating", movieInfo.rating),
                            new KeyValue("duration", movieInfo.duration),
                            new KeyValue("poster", movieInfo.poster),
                            new KeyValue("backdrop", movieInfo.backdrop),
                            new KeyValue("trailer", movieInfo.trailer));
                    KeyValue metadataPair = new KeyValue("metadata", metadata);
                    Iterable channels = result.channels;
                    // The list is pre-sized from the channels iterable to avoid regrowth while the
                    // episodes are added.
                    ArrayList arrayList = new ArrayList<>(CollectionHelper.sizeHint(channels));
                    for (ChannelEntry episode : (Iterable<ChannelEntry>) channels) {
                        Catchup catchup = episode.catchup;
                        // Catchup fields are null when an episode has no catchup settings;
                        // catchupDays is boxed so that it can be null too.
                        String catchupMode = catchup != null ? catchup.mode : null;
                        String catchupTemplate = catchup != null ? catchup.template : null;
                        Integer catchupDays = catchup != null ? Integer.valueOf(catchup.days) : null;
                        KeyValue[] episodePairs = new KeyValue[24];
                        episodePairs[0] = new KeyValue("name", episode.name);
                        episodePairs[1] = new KeyValue("url", episode.url);
                        episodePairs[2] = new KeyValue("group", episode.group);
                        episodePairs[3] = new KeyValue("logo", episode.logo);
                        episodePairs[4] = new KeyValue("rating", episode.rating);
                        episodePairs[5] = new KeyValue("added", episode.added);
                        episodePairs[6] = new KeyValue("channelNumber", episode.channelNumber);
                        episodePairs[7] = new KeyValue("sourceId", episode.sourceId);
                        episodePairs[8] = new KeyValue("sourceName", episode.sourceName);
                        episodePairs[9] = new KeyValue("catchupMode", catchupMode);
                        episodePairs[10] = new KeyValue("catchupTemplate", catchupTemplate);
                        episodePairs[11] = new KeyValue("catchupDays", catchupDays);
                        episodePairs[12] = new KeyValue("streamId", episode.streamId);
                        episodePairs[13] = new KeyValue("epgId", episode.epgId);
                        episodePairs[14] = new KeyValue("contentKind", episode.contentKind);
                        episodePairs[15] = new KeyValue("seriesId", episode.seriesId);
                        episodePairs[16] = new KeyValue("parentSeriesUrl", episode.parentSeriesUrl);
                        episodePairs[17] = new KeyValue("providerGroupOrder", episode.providerGroupOrder);
                        episodePairs[18] = new KeyValue("seasonNumber", episode.seasonNumber);
                        episodePairs[19] = new KeyValue("episodeNumber", episode.episodeNumber);
                        episodePairs[20] = new KeyValue("overview", episode.overview);
                        episodePairs[21] = new KeyValue("durationText", episode.durationText);
                        episodePairs[22] = new KeyValue("seriesTitle", episode.seriesTitle);
                        episodePairs[23] = new KeyValue("collectionTitle", episode.collectionTitle);
                        arrayList.add(MapFactory.ofPairs(episodePairs));
                    }
                    // The returned map always has exactly two keys, metadata and episodes.
                    return MapFactory.ofPairs(metadataPair, new KeyValue("episodes", arrayList));
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, so callers see its real type rather
            // than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throw compiles without a throws clause
        // while the thrown object keeps its runtime type; the RuntimeException return type lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
