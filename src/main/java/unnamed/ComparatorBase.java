/*
 * A Comparator base whose inverted() wraps this in a ReversedComparator; the int constructor
 * ignores its argument.
 */
package unnamed;

import java.util.Comparator;

public abstract class ComparatorBase implements Comparator {

    public ComparatorBase inverted() {
        return new ReversedComparator(this);
    }

    public ComparatorBase() {
    }

    public ComparatorBase(int i) {
    }
}
