/*
 * A media stream whose length may become known, or change, after it is opened.
 */
package unnamed;

public class MediaStream {
    public long length;
}
