/*
 * An index-addressed array of references that grows on a write past its end and returns null for a
 * read past its end.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableArray {

    /**
     * The array is replaced only after the old contents are copied into the new one, so a reader
     * sees either the old array or the complete new one.
     */
    private volatile AtomicReferenceArray<Object> array;

    public GrowableArray(int initialCapacity) {
        this.array = new AtomicReferenceArray<>(initialCapacity);
    }

    public final int size() {
        return this.array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray<Object> arr = this.array;
        if (index < arr.length()) {
            return arr.get(index);
        }
        return null;
    }

    public final void set(int index, Item item) {
        AtomicReferenceArray<Object> arr = this.array;
        int length = arr.length();
        if (index < length) {
            arr.set(index, item);
            return;
        }
        // The new length is the larger of index + 1 and double the old length. Example: length 4
        // and index 5 give 8, while length 4 and index 20 give 21; a zero-length array grows to
        // index + 1.
        int newLength = index + 1;
        int doubled = length * 2;
        if (newLength < doubled) {
            newLength = doubled;
        }
        AtomicReferenceArray<Object> newArr = new AtomicReferenceArray<>(newLength);
        for (int i = 0; i < length; i++) {
            newArr.set(i, arr.get(i));
        }
        newArr.set(index, item);
        this.array = newArr;
    }
}
