/*
 * The callback that a Dispatcher delivers to on its Handler.
 */
package unnamed;

public interface DispatchCallback {
}
