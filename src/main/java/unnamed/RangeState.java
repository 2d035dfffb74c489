/*
 * Mutable holder for start and end range nodes, a timestamp, a count and a closed flag.
 */
package unnamed;

public final class RangeState {
    public RangeNode start;
    public RangeNode end;
    public long timestamp;
    public int count;
    public boolean closed;
}
