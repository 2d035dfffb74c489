/*
 * Builds an M3U playlist from an Xtream provider's JSON API and records a text report of each
 * attempt. exportCatalog checks the account first. Then, for the live, vod and series sections, it
 * fetches the category list and the stream list and hands both to collectors that write into one
 * shared writer and count entries. fetchJson is the single path for every request: it caps the
 * body size, runs a parser, rejects trailing data and turns read and format errors into
 * CatalogException. readEpisodes separately turns one series-info response into sorted episode
 * entries with duplicate URLs removed.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads an Xtream API catalog from a provider and writes it as an M3U document.
 */
public abstract class XtreamCatalog {
  public static final Set liveStreamFields = Sets.setOf(new String[]{"category_id", "category_name",
      "stream_id", "series_id", "name", "stream_icon", "cover", "rating", "rating_5based", "added",
      "last_modified", "num", "epg_channel_id", "tv_archive", "tv_archive_duration",
      "container_extension"});
  /**
   * Top-level keys that readSeriesInfo keeps from an episode object; the fields of the nested info
   * object are filtered separately there.
   */
  public static final Set episodeFields = Sets.setOf(new String[]{"id", "title", "episode_num",
      "season", "container_extension", "movie_image", "plot", "duration"});

  /**
   * Writes the live, movie and series catalogs of the provider to {@code output} as one M3U
   * document and stores a connection report.
   */
  public static final void exportCatalog(Provider provider, File output)
      throws IOException, CatalogException {
    // The report is built locally and published in the finally block, so PlaybackCallback.report
    // is replaced on both success and failure.
    StringBuilder builder = new StringBuilder("NOVAVIEW source connection report\n");
    builder.append("Mode: Xtream API catalog\n");
    try {
      // Runs before the output file is opened, so a rejected account leaves the file untouched.
      // Its report lines go into PlaybackCallback.report, which the finally block overwrites, so
      // they are kept only on the failure path.
      validateAccount(provider);
      builder.append("Account: authenticated\n");
      File parent = output.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      // Counts entries across all sections and is checked once the writer has been closed; each
      // section also gets its own counter for the report.
      StreamCounter totalCounter = new StreamCounter();
      try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(output), TextEncoding.charset),
          8192)) {
        writer.write("#EXTM3U world4k-api=\"1\"\n");
        for (CatalogSection section : (List<CatalogSection>) CollectionUtil.listOf(
            new CatalogSection[]{new CatalogSection("live", "get_live_streams", "Live"),
                new CatalogSection("vod", "get_vod_streams", "Movies"),
                new CatalogSection("series", "get_series", "Series")})) {
          String key = (String) section.key;
          String action = (String) section.action;
          String label = section.label;
          LinkedHashMap categories = new LinkedHashMap();
          // The action name is built from the section key, for example get_vod_categories, and
          // categories keep their arrival order.
          fetchJson(provider.buildApiUrl("get_" + key + "_categories", ""),
              new ParserAdapter(3, new CategoryCollector(new Memory(0, 0), categories)));
          // Maps each category key to its position among the collected keys.
          IndexedIterable indexedKeys =
              new IndexedIterable(0, new IteratorFactory(0, categories.keySet()));
          int capacity = MapSizing.capacity(CollectionsCopy.collectionSize(indexedKeys));
          if (capacity < 16) {
            capacity = 16;
          }
          LinkedHashMap categoryPositions = new LinkedHashMap(capacity);
          Iterator iterator = indexedKeys.iterator();
          while (((IndexedIterator) iterator).source.hasNext()) {
            IndexedEntry entry = (IndexedEntry) ((IndexedIterator) iterator).next();
            // Category keys collected in the order 5, 2, 9 map to positions 0, 1 and 2.
            categoryPositions.put(entry.value, entry.index);
          }
          StreamCounter sectionCounter = new StreamCounter();
          // The collector receives the shared writer, both counters and both category lookups;
          // this method only reads the counters afterwards.
          fetchJson(provider.buildApiUrl(action, ""),
              new ParserAdapter(3, new EpisodeCollector(label, writer, provider,
                  categories, categoryPositions, sectionCounter, totalCounter, output)));
          builder.append(label).append(": ")
              .append(sectionCounter.count).append(" entries\n");
        }
      }
      // Measured after the writer has closed, so the flushed file is checked against 512 MiB
      // (536,870,912 bytes).
      if (output.length() > 512L * 1024L * 1024L) {
        throw new CatalogException("Provider catalog exceeds the safe size limit");
      }
      if (totalCounter.count == 0) {
        throw new CatalogException("Provider API returned no content in any section");
      }
      builder.append("Result: all three catalogs downloaded; playback is checked separately\n");
    } catch (Exception ex) {
      // On failure the report also gets whatever PlaybackCallback.report held, validation lines
      // included, and the exception is then rethrown unchanged.
      builder.append(PlaybackCallback.report);
      builder.append("Result: API catalog could not be completed; previous cache retained\n");
      throw ex;
    } finally {
      PlaybackCallback.report = builder.toString();
    }
  }

  /**
   * Reads one episode object into string values. Top-level keys in episodeFields are kept, and an
   * info object adds only movie_image, plot and duration. Later keys overwrite earlier ones, so a
   * top-level plot that follows info replaces the value from info. An info value that is not an
   * object is skipped along with all other keys.
   */
  public static final HashMap readSeriesInfo(JsonReader reader)
      throws IOException, CatalogException {
    HashMap fields = new HashMap();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("info".equals(name)
          && reader.peek() == JsonToken.BEGIN_OBJECT) {
        fields.putAll(readFields(reader, Sets.setOf(new String[]{"movie_image", "plot", "duration"})));
      } else if (episodeFields.contains(name)) {
        fields.put(name, readValueAsString(reader));
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return fields;
  }

  /**
   * Parses a response shaped as {"episodes": {"<season>": [episode, ...]}} into ChannelEntry
   * copies of series, one per episode. Any bad structure, memory shortage or missing episode ID
   * fails the whole call with CatalogException, so no partial list is returned.
   */
  public static final ArrayList readEpisodes(InputStreamReader input,
      Provider provider, ChannelEntry series)
      throws IOException, CatalogException {
    String safeSeries = series.name;
    ArrayList episodes = new ArrayList();
    try (JsonReader reader = new JsonReader(new LimitedReader(input, 32L * 1024L * 1024L))) {
      int count = 0;
      reader.beginObject();
      while (reader.hasNext()) {
        // Other top-level keys are skipped, and without an episodes key the result is an empty
        // list.
        if (!"episodes".equals(reader.nextName())) {
          reader.skipValue();
          continue;
        }
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
          throw new CatalogException("Provider returned no season list");
        }
        reader.beginObject();
        while (reader.hasNext()) {
          String season = reader.nextName();
          season.getClass();
          Integer seasonInt = IntParser.parseOrNull(season);
          int seasonNumber = seasonInt == null ? 0 : seasonInt;
          reader.beginArray();
          while (reader.hasNext()) {
            // Memory is checked on every 256th episode against one eighth of maxMemory, clamped to
            // 16–64 MiB: a 256 MiB heap gives 32 MiB and 1 GiB gives 64 MiB. One garbage
            // collection is tried before the call fails.
            if (++count % 256 == 0) {
              Runtime m = Runtime.getRuntime();
              long m1 = m.maxMemory() / 8L;
              long h = m1 < 16777216L ? 16777216L : m1 > 67108864L ? 67108864L : m1;
              if (Memory.availableMemory(m) < h) {
                m.gc();
                if (Memory.availableMemory(m) < h) {
                  throw new CatalogException("Selected catalogs exceed available device memory; previous content retained. Select fewer sources at once.");
                }
              }
            }
            // The limit counts episodes across all seasons, so the 100,001st episode fails the
            // call.
            if (episodes.size() >= 100000) {
              throw new CatalogException("Provider series exceeds the safe episode limit");
            }
            HashMap fields = readSeriesInfo(reader);
            String rawId = (String) fields.get("id");
            // The ID must be 1 to 20 ASCII digits; anything else, a missing ID included, fails the
            // whole series instead of skipping that episode.
            String id = digitsOnly(rawId == null ? "" : rawId);
            if (StringUtils.isBlank(id)) {
              throw new CatalogException("Provider episode ID is unavailable");
            }
            String saString = (String) fields.get("season");
            int season2 = seasonNumber;
            if (saString != null) {
              Integer seasonInt3 = IntParser.parseOrNull(saString);
              // The episode's own season field wins only when it parses to a positive number;
              // otherwise the season comes from the key name, or 0 if that name is not numeric.
              if (seasonInt3 != null && seasonInt3 > 0) {
                season2 = seasonInt3;
              }
            }
            String saa = (String) fields.get("episode_num");
            Integer n = saa != null ? IntParser.parseOrNull(saa) : null;
            // Without a numeric episode_num, the number is the count collected so far plus one
            // across all seasons, so the fifth episode read becomes 5 even if it is the first of
            // its season.
            int episode = n == null ? episodes.size() + 1 : n.intValue();
            String displayName = "S" + StringUtils.padStart(String.valueOf(season2), 2) + " E" + StringUtils.padStart(String.valueOf(episode), 2);
            String title = (String) fields.get("title");
            String episodeTitle = title == null ? "" : title;
            if (StringUtils.isBlank(episodeTitle)) {
              episodeTitle = safeSeries;
            }
            String extension = (String) fields.get("container_extension");
            String safeContainerExtension = extension == null ? "" : extension;
            // The extension must be 1 to 10 ASCII letters or digits, so m3u8 is kept, while a
            // value holding a dot or a slash falls back to mp4.
            java.util.regex.Pattern compile = java.util.regex.Pattern.compile("[A-Za-z0-9]{1,10}");
            compile.getClass();
            String containerExtension = null;
            if (compile.matcher(safeContainerExtension).matches()) {
              containerExtension = safeContainerExtension;
            }
            String videoExtension = containerExtension;
            if (containerExtension == null) {
              videoExtension = "mp4";
            }
            KeyValue key = new KeyValue(season2, episode);
            displayName += " · " + episodeTitle;
            String url = buildStreamUrl(provider, "series", id, videoExtension);
            String group = series.url;
            String sab = (String) fields.get("movie_image");
            String episodeLogo = CollectionUtil.cleanUrl(sab == null ? "" : sab);
            if (StringUtils.isBlank(episodeLogo)) {
              episodeLogo = series.logo;
            }
            String plot = (String) fields.get("plot");
            String safePlot = plot == null ? "" : plot;
            String duration = (String) fields.get("duration");
            episodes.add(new KeyValue(key, ChannelEntry.copy(series, displayName, url, episodeLogo,
                null, null, group, season2, episode, safePlot, duration == null ? "" : duration,
                safeSeries, 2134004)));
          }
          reader.endArray();
        }
        reader.endObject();
      }
      reader.endObject();
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new CatalogException("Provider returned trailing series data");
      }
    } catch (IllegalStateException ex) {
      // JsonReader throws IllegalStateException when the JSON shape differs from what is read.
      throw new CatalogException("Provider returned an unexpected series response");
    }
    ResponseParser[] accSelectors = {new ValueFormatter(8), new ValueFormatter(9)};
    Iterable sortedEpisodes = SetConverter.sortedWith(episodes, new Comparator2(0, accSelectors));
    ArrayList entryList = new ArrayList(CollectionsCopy.collectionSize(sortedEpisodes));
    for (KeyValue pair : (Iterable<KeyValue>) sortedEpisodes) {
      entryList.add((ChannelEntry) pair.value);
    }
    HashSet seenUrls = new HashSet();
    ArrayList episodes2 = new ArrayList();
    for (Iterator iterator3 = entryList.iterator(); iterator3.hasNext(); ) {
      Object episode3 = iterator3.next();
      // HashSet.add returns false for a URL already seen, so the first entry in sorted order is
      // kept; episodes sharing an id and an extension get the same URL.
      if (seenUrls.add(((ChannelEntry) episode3).url)) {
        episodes2.add(episode3);
      }
    }
    return episodes2;
  }

  /**
   * Unlike the info case in readSeriesInfo, a value that is not an object is an error here rather
   * than being skipped.
   */
  public static final HashMap readFields(JsonReader reader, Set allowedFields)
      throws IOException, CatalogException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new CatalogException("Provider API returned an invalid catalog entry");
    }
    HashMap fields = new HashMap();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (allowedFields.contains(name)) {
        fields.put(name, readValueAsString(reader));
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return fields;
  }

  /**
   * Strings and numbers come back as their literal text, so 12.0 stays 12.0, and booleans become
   * true or false. Null, arrays and objects are consumed and yield an empty string, which keeps
   * the reader aligned.
   */
  public static final String readValueAsString(JsonReader reader)
      throws IOException {
    JsonToken token = reader.peek();
    if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
      String stringValue = reader.nextString();
      stringValue.getClass();
      return stringValue;
    }
    if (token == JsonToken.BOOLEAN) {
      return String.valueOf(reader.nextBoolean());
    }
    reader.skipValue();
    return "";
  }

  /**
   * The parser must yield a Boolean. False appends a refusal line to PlaybackCallback.report and
   * throws, while true appends a success line.
   */
  public static final void validateAccount(Provider provider)
      throws CatalogException {
    if (!(Boolean) fetchJson(provider.buildApiUrl("", ""), new ValueFormatter(10))) {
      PlaybackCallback.report =
          PlaybackCallback.report.concat("Account validation: not authorized as active\n");
      throw new CatalogException("Provider API did not authorize an active account");
    }
    PlaybackCallback.report = PlaybackCallback.report.concat(
        "Account validation: authenticated; catalog and playback checked separately\n");
  }

  /**
   * Writes a leading space and name="value", or nothing for a blank value. Double quotes, CR and
   * LF become spaces so the value cannot close the quote or break the line, so a"b becomes a b.
   */
  public static final void writeHeaderAttribute(Writer writer, String name, String value)
      throws IOException {
    if (!StringUtils.isBlank(value)) {
      String stringValue = value.replace('"', ' ');
      stringValue.getClass();
      String cr = stringValue.replace('\r', ' ');
      cr.getClass();
      String lf = cr.replace('\n', ' ');
      lf.getClass();
      writer.write(" " + name + "=\"" + lf + "\"");
    }
  }

  /**
   * Returns the value only when it is 1 to 20 ASCII digits: 0042 stays 0042, while 12a is replaced
   * by an empty string.
   */
  public static final String digitsOnly(String value) {
    java.util.regex.Pattern compile = java.util.regex.Pattern.compile("[0-9]{1,20}");
    compile.getClass();
    return compile.matcher(value).matches() ? value : "";
  }

  /**
   * The caller's parser reads the body through a 128 MiB cap, and the document must be fully
   * consumed. The response is closed on every path, including parse failures and trailing data.
   */
  public static final Object fetchJson(String url, ResponseParser parser) {
    try {
      Response response = ConnectionProbe.connectSource(url, true);
      try {
        ResponseContent body = response.body;
        if (body == null) {
          throw new CatalogException("Provider API returned no response body");
        }
        Object result;
        try (JsonReader reader = new JsonReader(
            new LimitedReader(body.openReader(), 128L * 1024L * 1024L))) {
          result = parser.parse(reader);
          if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw new CatalogException("Provider API returned trailing data");
          }
        }
        return result;
      } catch (CatalogException ex) {
        throw ex;
      } catch (IOException ex) {
        throw new CatalogException("Provider API response could not be read");
      } catch (IllegalStateException ex) {
        // JsonReader throws IllegalStateException when the JSON shape differs from what the parser
        // asks for.
        throw new CatalogException("Provider API returned an unexpected response");
      } finally {
        response.close();
      }
    } catch (Throwable thrown) {
      // Checked exceptions propagate without being declared.
      throw rethrowUnchecked(thrown);
    }
  }

  public static final String buildStreamUrl(Provider provider, String type,
      String id, String extension)
      throws UnsupportedEncodingException {
    String base = provider.baseUrl;
    String user = URLEncoder.encode(provider.username, "UTF-8");
    user.getClass();
    // URLEncoder uses form encoding, which turns spaces into + and a literal + into %2B. Replacing
    // + afterwards therefore changes only spaces, so user a b becomes a%20b in a URL such as
    // base/series/a%20b/pw/123.mp4.
    String encodedUser = TextUtil.replace(user, "+", "%20");
    String pass = URLEncoder.encode(provider.password, "UTF-8");
    pass.getClass();
    String encodedPass = TextUtil.replace(pass, "+", "%20");
    return base + "/" + type + "/" + encodedUser + "/"
        + encodedPass + "/" + id
        + (StringUtils.isBlank(extension) ? "" : "." + extension);
  }

  /** Throws the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates whatever its
    // type; the RuntimeException return type only lets callers write throw before the call.
    throw (T) thrown;
  }
}
