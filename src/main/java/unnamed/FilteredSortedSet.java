/*
 * A sorted view over a backing SortedSet that shows only elements passing the predicate. Range
 * views wrap the backing set's range with the same predicate. first scans forward from the
 * smallest element, and last steps backward by shrinking headSet.
 */
package unnamed;

import com.google.common.base.Predicate;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

public final class FilteredSortedSet extends FilteredSet implements SortedSet {

	public FilteredSortedSet(Set set, Predicate predicate) {
		super(set, predicate);
	}

	@Override
	public final Comparator comparator() {
		return ((SortedSet) this.set).comparator();
	}

	@Override // SortedSet
	public final Object first() {
        Object obj;
        Iterator it = this.set.iterator();
        // The getClass calls throw NullPointerException if the iterator or predicate is null,
        // before any element is read.
        it.getClass();
        Predicate predicate = this.predicate;
        predicate.getClass();
        while (it.hasNext()) {
            obj = it.next();
            if (predicate.apply(obj)) {
            	return obj;
            }
        }
        // Reached when the set is empty or no element passes the predicate.
        throw new NoSuchElementException();
	}

	@Override // SortedSet
	public final SortedSet headSet(Object obj) {
		return new FilteredSortedSet(
				((SortedSet) this.set).headSet(obj), this.predicate);
	}

	@Override // SortedSet
	public final Object last() {
		SortedSet headSet = (SortedSet)this.set;
		while (true) {
			// Example: for {1, 2, 3} with an even-number predicate, 3 fails, headSet(3) is {1, 2},
			// and 2 is returned. If nothing matches, the view eventually empties and last() throws
			// NoSuchElementException.
			Object last = headSet.last();
			if (this.predicate.apply(last)) {
				return last;
			}
			headSet = headSet.headSet(last);
		}
	}

	@Override // SortedSet
	public final SortedSet subSet(Object obj, Object obj2) {
		return new FilteredSortedSet(
				((SortedSet) this.set).subSet(obj, obj2), this.predicate);
	}

	@Override // SortedSet
	public final SortedSet tailSet(Object obj) {
		return new FilteredSortedSet(
				((SortedSet) this.set).tailSet(obj), this.predicate);
	}

}
