/*
 * Map view of a multimap: each key maps to its collection of values. Reads go to backingMap, the
 * bucket's map, and removals lower bucket.totalSize by the number of values dropped.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultiMap extends AbstractMap {

    public final Bucket bucket;
    public final Map backingMap;

    public MultiMap(Bucket bucket) {
        this.bucket = bucket;
        this.backingMap = bucket.map;
    }

    @Override
    public Set entrySet() {
        return new EntrySetView(this);
    }

    @Override
    public void clear() {
        // Removing each entry through the iterator keeps bucket.totalSize in step.
        Iterator it = new EntryIterator(this);
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }
}
