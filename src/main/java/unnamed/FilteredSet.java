/*
 * A view of a backing Set that shows only the elements passing the predicate.
 */
package unnamed;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class FilteredSet extends AbstractSet {

    public final Set set;
    public final Predicate predicate;

    public FilteredSet(Set set, Predicate predicate) {
        this.set = set;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return Iterators.filter(this.set.iterator(), this.predicate);
    }

    @Override
    public int size() {
        return Iterators.size(iterator());
    }
}
