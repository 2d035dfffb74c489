/*
 * Object helpers: null-safe equality and a state check.
 */
package unnamed;

import java.util.Objects;

public final class Objects2 {

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Throws IllegalStateException when expression is false.
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
