/*
 * Walks the entries of a MultiMap's backingMap. remove() drops the last returned key with all its
 * values and lowers bucket.totalSize by their number.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class EntryIterator implements Iterator {

    public final MultiMap map;
    public final Iterator entryIterator;
    public Collection currentValues;

    public EntryIterator(MultiMap map) {
        this.map = map;
        this.entryIterator = map.backingMap.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return this.entryIterator.hasNext();
    }

    @Override
    public Object next() {
        Map.Entry entry = (Map.Entry) this.entryIterator.next();
        this.currentValues = (Collection) entry.getValue();
        return entry;
    }

    @Override
    public void remove() {
        this.entryIterator.remove();
        this.map.bucket.totalSize -= this.currentValues.size();
        this.currentValues.clear();
        this.currentValues = null;
    }
}
