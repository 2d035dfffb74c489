/*
 * Walks every value stored in a Bucket, going through map entry by entry and through
 * each entry's collection in turn. remove() deletes the last returned value from its collection
 * and drops the key once that collection is empty. It also lowers the owner's totalSize so the
 * count keeps matching the stored values.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class NestedValueIterator implements Iterator {

    public final Bucket owner;
    public final Iterator entryIterator;
    public Object currentKey;
    public Collection currentValues;
    public Iterator valueIterator;

    public NestedValueIterator(Bucket owner) {
        this.owner = owner;
        this.entryIterator = owner.map.entrySet().iterator();
        this.currentKey = null;
        this.currentValues = null;
        // Starting with an empty iterator makes the first next() load the first entry.
        this.valueIterator = NoElementsIterator.INSTANCE;
    }

    @Override
    public boolean hasNext() {
        return this.entryIterator.hasNext() || this.valueIterator.hasNext();
    }

    @Override
    public Object next() {
        Iterator it;
        // A new entry is loaded only when the current collection is used up.
        if (!this.valueIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) this.entryIterator.next();
            this.currentKey = entry.getKey();
            Collection collection = (Collection) entry.getValue();
            this.currentValues = collection;
            it = collection.iterator();
            this.valueIterator = it;
        }
        return this.valueIterator.next();
    }

    @Override
    public void remove() {
        this.valueIterator.remove();
        Collection collection = this.currentValues;
        Objects.requireNonNull(collection);
        // Removing the emptied entry keeps keys without values out of map.
        if (collection.isEmpty()) {
            this.entryIterator.remove();
        }
        this.owner.totalSize--;
    }
}
