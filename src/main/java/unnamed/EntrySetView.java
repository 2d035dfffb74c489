/*
 * Presents the multimap's entries as a Set view: reads go to map.backingMap, and removals go
 * through map.bucket, with bucket.totalSize lowered by the number of values dropped. Bulk
 * operations first try the inherited versions and, if those throw UnsupportedOperationException,
 * fall back to removing one entry at a time or to keeping keys through map.keySet().
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class EntrySetView extends AbstractEntrySet {
    public final MultiMap map;

    public EntrySetView(MultiMap map) {
        this.map = map;
    }

    @Override
    public final void clear() {
        map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        // Membership is tested against the backing map's entry set; a key type or null that the
        // map rejects yields false instead of an exception.
        Collection collection = map.backingMap.entrySet();
        try {
            return collection.contains(obj);
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(map);
    }

    @Override
    public final boolean remove(Object obj) {
        // Only present entries are removed, and the key's whole value collection goes, not just
        // this entry's value.
        if (!contains(obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Objects.requireNonNull(entry);
        Bucket bucket = map.bucket;
        Object key = entry.getKey();
        Map bucketMap = bucket.map;
        Object removed = null;
        try {
            removed = bucketMap.remove(key);
        } catch (ClassCastException | NullPointerException e) {
            // a key the map cannot hold counts as absent
        }
        Collection collection = (Collection) removed;
        if (collection != null) {
            // Size is read before clear so that totalSize drops by the number of values removed,
            // e.g. a key holding 3 values lowers it by 3.
            int size = collection.size();
            collection.clear();
            bucket.totalSize -= size;
        }
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        try {
            return super.removeAll(collection);
        } catch (UnsupportedOperationException e) {
            Iterator it = collection.iterator();
            boolean z = false;
            while (it.hasNext()) {
                z |= remove(it.next());
            }
            return z;
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        try {
            return super.retainAll(collection);
        } catch (UnsupportedOperationException e) {
            // Gathers the keys of passed entries that are present in this view; the key set then
            // keeps only those keys, so a key survives only if one of its entries was passed.
            int size = collection.size();
            HashSet keys = new HashSet<>(StreamUtils.capacity(size));
            for (Object obj : collection) {
                if (contains(obj) && (obj instanceof Map.Entry)) {
                    keys.add(((Map.Entry) obj).getKey());
                }
            }
            return map.keySet().retainAll(keys);
        }
    }

    @Override
    public final int size() {
        return map.backingMap.size();
    }
}
