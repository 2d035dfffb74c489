/*
 * Base of the entry-set views: a Set whose bulk removals go through its own iterator and remove.
 */
package unnamed;

import java.util.AbstractSet;

public abstract class AbstractEntrySet extends AbstractSet {
}
