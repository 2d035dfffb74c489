/*
 * A listener whose calls are delivered on the Handler it is paired with (see HandlerHolder).
 */
package unnamed;

public interface HandlerListener {
}
