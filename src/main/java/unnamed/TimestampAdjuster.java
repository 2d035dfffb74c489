/*
 * Maps stream timestamps to output times by adding one offset, which the first sample adjusted
 * after a reset fixes so that sample lands on the configured first-sample time. The unwrap methods
 * first place a 33-bit value on a wrap near the last sample, scaling with 90000 and 1000000, and
 * then call adjustTimestamp. All methods lock the instance, and waitForOffset can block until
 * another thread sets the offset.
 */
package unnamed;

import java.math.RoundingMode;

// -9223372036854775807L marks an unset time; 9223372036854775806L means the
// first sample time is taken from the thread-local value.
public final class TimestampAdjuster {
    public long firstSampleTimestamp;
    public long lastSampleTimestamp;
    public long timestampOffset;
    public final ThreadLocal<Long> threadLocalTimestamp;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        threadLocalTimestamp = new ThreadLocal<>();
        reset(firstSampleTimestampUs);
    }

    public synchronized void reset(long firstSampleTimestampUs) {
        firstSampleTimestamp = firstSampleTimestampUs;
        // Long.MAX_VALUE means no adjustment, so the offset is 0 at once; any other value leaves
        // the offset unset until the next adjusted sample fixes it.
        timestampOffset = firstSampleTimestampUs == Long.MAX_VALUE ? 0L : -9223372036854775807L;
        lastSampleTimestamp = -9223372036854775807L;
    }

    public synchronized boolean hasOffset() {
        return timestampOffset != -9223372036854775807L;
    }

    public synchronized long adjustTimestamp(long bufferStartTimeUs) {
        if (bufferStartTimeUs == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        if (!hasOffset()) {
            long desiredSampleTimestamp = firstSampleTimestamp;
            // With the thread-local sentinel, the target comes from this thread's waitForOffset
            // value; getClass throws NullPointerException if this thread never stored one.
            if (desiredSampleTimestamp == 9223372036854775806L) {
                Long desiredPresentationTimeUs = this.threadLocalTimestamp.get();
                desiredPresentationTimeUs.getClass();
                desiredSampleTimestamp = desiredPresentationTimeUs;
            }
            // Example: a first time of 1000 and an input of 5000 give an offset of -4000, so 5000
            // maps to 1000 and a later 6000 maps to 2000. notifyAll wakes waitForOffset callers.
            timestampOffset = desiredSampleTimestamp - bufferStartTimeUs;
            notifyAll();
        }
        lastSampleTimestamp = bufferStartTimeUs;
        return bufferStartTimeUs + timestampOffset;
    }

    public synchronized long unwrapAndAdjust(long timestampPts) {
        if (timestampPts == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        if (lastSampleTimestamp != -9223372036854775807L) {
            // Choose the 33-bit wrap closest to the last sample.
            long lastSamplePtsUs = StreamUtils.scaleLargeValue(lastSampleTimestamp, 90000L, 1000000L, RoundingMode.DOWN);
            // Rounds to the nearest wrap index, then compares that index and the one below, with
            // ties going to the later. With last 8589934692 and input 50, the index is 1, and
            // 8589934642 beats 50.
            long MAX_PTS_PLUS_ONE = (4294967296L + lastSamplePtsUs) / 8589934592L;
            long candidatePts = (MAX_PTS_PLUS_ONE - 1) * 8589934592L + timestampPts;
            long lastSampleWrapOffset = MAX_PTS_PLUS_ONE * 8589934592L + timestampPts;
            if (!(Math.abs(candidatePts - lastSamplePtsUs) < Math.abs(lastSampleWrapOffset - lastSamplePtsUs))) {
                candidatePts = lastSampleWrapOffset;
            }

            long desiredPtsUs = StreamUtils.scaleLargeValue(candidatePts, 1000000L, 90000L, RoundingMode.DOWN);
            return adjustTimestamp(desiredPtsUs);
        } else {
            long desiredPtsUs = StreamUtils.scaleLargeValue(timestampPts, 1000000L, 90000L, RoundingMode.DOWN);
            return adjustTimestamp(desiredPtsUs);
        }
    }

    public synchronized long unwrapAndAdjustForward(long timestampPts) {
        if (timestampPts == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        if (lastSampleTimestamp != -9223372036854775807L) {
            long lastSamplePtsUs = StreamUtils.scaleLargeValue(lastSampleTimestamp, 90000L, 1000000L, RoundingMode.DOWN);
            // Takes the first wrap at or after the last sample. With last 8589934692 and input 50,
            // 8589934642 is behind it, so 17179869234 is used.
            long MAX_PTS_PLUS_ONE = lastSamplePtsUs / 8589934592L;
            long candidatePts = MAX_PTS_PLUS_ONE * 8589934592L + timestampPts;
            long lastSampleWrapOffset = (MAX_PTS_PLUS_ONE + 1) * 8589934592L + timestampPts;
            long desiredPtsUs = candidatePts >= lastSamplePtsUs ? candidatePts : lastSampleWrapOffset;
            desiredPtsUs = StreamUtils.scaleLargeValue(desiredPtsUs, 1000000L, 90000L, RoundingMode.DOWN);
            return adjustTimestamp(desiredPtsUs);
        } else {
            long desiredPtsUs = StreamUtils.scaleLargeValue(timestampPts, 1000000L, 90000L, RoundingMode.DOWN);
            return adjustTimestamp(desiredPtsUs);
        }
    }

    public synchronized long getLastSampleTimestamp() {
        return firstSampleTimestamp == Long.MAX_VALUE
                || firstSampleTimestamp == 9223372036854775806L ?
                -9223372036854775807L : firstSampleTimestamp;
    }

    public synchronized void waitForOffset(long timestampUs, boolean useThreadLocalTimestamp) throws InterruptedException {
        // Valid only with the thread-local sentinel. With useThreadLocalTimestamp, the value is
        // stored for this thread and the call returns; otherwise it waits for an adjustTimestamp
        // call to set the offset.
        Objects2.checkState(firstSampleTimestamp == 9223372036854775806L);
        if (hasOffset()) {
            return;
        }
        if (useThreadLocalTimestamp) {
            threadLocalTimestamp.set(timestampUs);
        } else {
            while (!hasOffset()) {
                wait();
            }
        }
    }
}
