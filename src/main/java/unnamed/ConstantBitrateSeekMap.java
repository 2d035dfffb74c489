/*
 * Maps playback times to byte positions for a stream cut into segments of trackInfo.segmentSize
 * bytes, each lasting rate units of trackInfo.sampleRate. The constructor works out the segment
 * count and the total duration once. getSeekPoints turns a time into a segment index and clamps
 * it. It returns that segment's start, plus the next segment's start when the time falls strictly
 * inside a segment that is not the last one.
 */
package unnamed;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

import java.math.RoundingMode;

/**
 * A {@link SeekMap} over equally sized segments that maps times linearly to byte positions.
 */
public final class ConstantBitrateSeekMap implements SeekMap {

  public final TrackInfo trackInfo;
  public final int rate;
  /**
   * Despite its name, this holds the byte position of the first segment, and getSeekPoints adds it
   * to every byte offset.
   */
  public final long startTimeUs;
  public final long segmentCount;
  public final long durationUs;

  /**
   * Constructs a seek map over the segments between two byte positions.
   *
   * @param trackInfo Track info holding the time base and the segment size in bytes.
   * @param rate The number of time units per segment.
   * @param startTimeUs The byte position of the first segment.
   * @param endTimeUs The byte position at which the segments end.
   */
  public ConstantBitrateSeekMap(TrackInfo trackInfo, int rate, long startTimeUs, long endTimeUs) {
    this.trackInfo = trackInfo;
    this.rate = rate;
    this.startTimeUs = startTimeUs;
    // Integer division drops a trailing partial segment: start 100, end 1150 and segmentSize 100
    // give 1050 / 100 = 10 segments.
    segmentCount = (endTimeUs - startTimeUs) / trackInfo.segmentSize;
    durationUs = getTimeUsAtSegment(segmentCount);
  }

  /**
   * Returns the start time of a segment.
   *
   * @param segment The index of the segment.
   * @return The start time of the given segment, in microseconds.
   */
  public final long getTimeUsAtSegment(long segment) {
    int sdkInt = StreamUtils.sdkInt;
    return StreamUtils.scaleLargeValue(segment * rate, 1000000L,
        trackInfo.sampleRate, RoundingMode.DOWN);
  }

  // SeekMap implementation.

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    // Truncating division picks the segment that contains timeUs: sampleRate 44100, rate 1152 and
    // timeUs 1,000,000 give 44,100,000,000 / 1,152,000,000 = 38.
    long index = timeUs * trackInfo.sampleRate / (1_000_000L * rate);
    long segmentIndex = StreamUtils.constrainValue(index, 0L, segmentCount - 1);
    long startIdx = segmentIndex * trackInfo.segmentSize;
    long startTimeOffset = getTimeUsAtSegment(segmentIndex);
    SeekPoint startSeekPoint = new SeekPoint(startTimeOffset, startIdx + startTimeUs);
    // An exact hit on a segment start, or the last segment, has no later bracketing point, so the
    // same point is returned twice.
    if (startTimeOffset >= timeUs || segmentIndex == segmentCount - 1) {
      return new SeekPoints(startSeekPoint, startSeekPoint);
    } else {
      segmentIndex += 1;
      long endOffset = segmentIndex * trackInfo.segmentSize + startTimeUs;
      long endTimeOffset = getTimeUsAtSegment(segmentIndex);
      SeekPoint endSeekPoint = new SeekPoint(endTimeOffset, endOffset);
      return new SeekPoints(startSeekPoint, endSeekPoint);
    }
  }
}
