/*
 * An entry with the time at which it ends.
 */
package unnamed;

public class TimedEntry {

    public final long end;

    public TimedEntry(long end) {
        this.end = end;
    }
}
