/*
 * Orders elements opposite to the wrapped comparator.
 */
package unnamed;

import java.util.Comparator;

public final class ReversedComparator extends ComparatorBase {

    public final Comparator forward;

    public ReversedComparator(Comparator forward) {
        this.forward = forward;
    }

    @Override
    public int compare(Object a, Object b) {
        // Swapping the arguments reverses the order: when forward ranks a before b, compare(a, b)
        // comes out positive, so b sorts first.
        return this.forward.compare(b, a);
    }
}
