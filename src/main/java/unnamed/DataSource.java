/*
 * Wraps a SeekMap; getLength gives the wrapped map's duration unless a subclass knows better.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;

public class DataSource {

    public final SeekMap seekMap;

    public DataSource(SeekMap seekMap) {
        this.seekMap = seekMap;
    }

    public long getLength() {
        return this.seekMap.getDurationUs();
    }
}
