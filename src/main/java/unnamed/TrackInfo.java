/*
 * The time base of a track (sampleRate units a second) and the size in bytes of each of its
 * segments.
 */
package unnamed;

public final class TrackInfo {

    public final int sampleRate;
    public final int segmentSize;

    public TrackInfo(int sampleRate, int segmentSize) {
        this.sampleRate = sampleRate;
        this.segmentSize = segmentSize;
    }
}
