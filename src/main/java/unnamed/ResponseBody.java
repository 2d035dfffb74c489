/*
 * A closeable HTTP-style body whose content type is held either as a raw string (kind 0), parsed
 * on every getMediaType call, or as a ready MediaType. The body source's concrete type also
 * depends on kind. getReader builds a BomAwareReader once, from the body source and the charset
 * taken from the media type, and close shuts that same body source.
 */
package unnamed;

import java.io.Closeable;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public final class ResponseBody implements Closeable {

    public final int kind; // 0: source is a content type string, otherwise a MediaType

    public final Object source;         // MediaType or String
    public final long length;           // content length
    public final BufferedSource sourceHolder;

    /**
     * Cached after the first getReader call, so later calls return the same reader with its read
     * position.
     */
    public BomAwareReader reader;

    public ResponseBody(Object source, long length, BufferedSource sourceHolder, int kind) {
        this.kind = kind;
        this.source = source;
        this.length = length;
        this.sourceHolder = sourceHolder;
    }

    @Override
    public void close() {
        MessageFormat.closeQuietly(getBodySource());
    }

    // Lazily creates a reader using the charset from the media type
    public final Reader getReader() {
        BomAwareReader r = this.reader;
        if (r == null) {
            r = new BomAwareReader(getBodySource(), getCharset());
            this.reader = r;
        }
        return r;
    }

    // Charset parameter of the media type, or the default charset
    public final Charset getCharset() {
        MediaType mt = getMediaType();
        Charset result = Charsets.DEFAULT;
        if (mt != null) {
            String[] parameters = mt.parameters;
            String str = null;

            // Parameters are stored as name/value pairs
            int progressionLast = CommonUtils.progressionLast(0, parameters.length - 1, 2);
            boolean z = true;
            if (progressionLast >= 0) {
                int i = 0;
                while (true) {
                    // The name match ignores case, and the first "charset" parameter wins.
                    if (Ascii.equalsIgnoreCase(parameters[i], "charset")) {
                        str = parameters[i + 1];
                        break;
                    }
                    if (i == progressionLast) break;
                    i += 2;
                }
            }

            Charset charset = null;
            if (str == null) {
                z = true;
            } else {
                z = false;
            }
            if (!z) {
                try {
                    // An unknown or malformed charset name throws an IllegalArgumentException
                    // subtype, and the result then stays the default charset.
                    charset = Charset.forName(str);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (charset != null) {
                result = charset;
            }
        }
        return result;
    }

    public final long getContentLength() {
        // Both kinds return the stored length.
        switch (this.kind) {
            case 0: return this.length;
        }
        return this.length;
    }

    public final MediaType getMediaType() {
        switch (this.kind) {
            case 0: {
                MediaType mediaType = null;
                String mediaTypeStr = (String) this.source;
                if (mediaTypeStr != null) {
                    Pattern pattern = MediaType.pattern;
                    try {
                        // An unparseable content type is treated as absent, so getCharset falls
                        // back to the default.
                        mediaType = StreamReader.parse(mediaTypeStr);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                return mediaType;
            }
            default:
                return (MediaType) this.source;
        }
    }

    /**
     * The holder is cast to ByteWriter for kind 0 and to StringBodySource otherwise, so it must
     * match the kind given to the constructor.
     */
    public final BufferedSource getBodySource() {
        switch (this.kind) {
            case 0:
                return (ByteWriter) this.sourceHolder;
            default:
                return (StringBodySource) this.sourceHolder;
        }
    }
}
