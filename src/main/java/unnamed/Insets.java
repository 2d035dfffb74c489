/*
 * Left, top, right and bottom insets in pixels.
 */
package unnamed;

/**
 * Immutable holder of left, top, right and bottom pixel insets, built either directly or from the
 * platform's android.graphics.Insets.
 */
public final class Insets {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copies each side of the platform object into the matching constructor argument, keeping the
     * left, top, right, bottom order.
     */
    public static Insets fromPlatformInsets(android.graphics.Insets insets) {
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }
}
