/*
 * A DataSource over a SeekMap whose getLength reads the owning MediaStream's length on every call,
 * so it reflects later changes to that field.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;

public final class LengthAwareSource extends DataSource {

    public final MediaStream owner;

    public LengthAwareSource(MediaStream owner, SeekMap seekMap) {
        super(seekMap);
        this.owner = owner;
    }

    @Override
    public long getLength() {
        return this.owner.length;
    }
}
