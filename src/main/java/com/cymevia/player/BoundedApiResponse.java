/*
 * Reads a stream into a UTF-8 string and throws an IOException as soon as the body is found to
 * exceed maxBytes; the single static method keeps no state between calls.
 */
package com.cymevia.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class BoundedApiResponse {
    private BoundedApiResponse() { }

    public static String read(InputStream in, int maxBytes) throws IOException {
        if (maxBytes < 0) throw new IllegalArgumentException("Negative response limit");
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] scratch = new byte[8192];
        int total = 0;
        while (true) {
            // With maxBytes 10 and 4 bytes already held, remaining is 6 and requested is 7, so a
            // full 7-byte read makes read exceed remaining and throws.
            int remaining = maxBytes - total;
            // Near the limit, ask for one byte more than allowed so an oversized body is detected.
            int requested = remaining >= scratch.length ? scratch.length : remaining + 1;
            int read = in.read(scratch, 0, requested);
            if (read < 0) return new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A zero-length read falls back to the blocking single-byte read, so the loop cannot
            // spin; at the limit any further byte throws.
            if (read == 0) {
                int singleByte = in.read();
                if (singleByte < 0) return new String(out.toByteArray(), StandardCharsets.UTF_8);
                if (remaining == 0) throw new IOException("API response exceeds size limit");
                out.write(singleByte);
                total++;
                continue;
            }
            if (read > remaining) throw new IOException("API response exceeds size limit");
            out.write(scratch, 0, read);
            total += read;
        }
    }
}
