/*
 * An element stored in a GrowableArray.
 */
package unnamed;

public interface Item {
}
