/*
 * An iterator over nothing: hasNext is false, next throws NoSuchElementException and remove
 * throws IllegalStateException, as no element was returned.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public enum NoElementsIterator implements Iterator {
    INSTANCE;

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new IllegalStateException();
    }
}
