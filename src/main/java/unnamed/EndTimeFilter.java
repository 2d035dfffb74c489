/*
 * A Transform that returns whether a TimedEntry ends at or before the threshold given at
 * construction. Both modes perform the same test.
 */
package unnamed;

public final class EndTimeFilter implements Transform {

    public final int mode;
    public final long threshold;

    @Override
    public final Object apply(Object value) {
        switch (this.mode) {
            case 0:
                final boolean z;
                final TimedEntry entry = (TimedEntry) value;
                long bound = threshold;
                final long end = entry.end;

                // The boundary counts as passing: with threshold 100, an end of 100 gives true and
                // an end of 101 gives false.
                if (end <= bound) {
                    z = true;
                } else {
                    z = false;
                }
                return z;
            default:
                final TimedEntry ent = (TimedEntry) value;
                long threshold = this.threshold;
                final long stop = ent.end;

                if (stop <= threshold) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    /**
     * threshold stays fixed for every apply() call.
     */
    public EndTimeFilter(long threshold, int mode) {
        this.mode = mode;
        this.threshold = threshold;
    }
}
