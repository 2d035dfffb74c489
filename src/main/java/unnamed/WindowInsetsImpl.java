/*
 * Reads insets from the platform WindowInsets for its holder. Before API 29 the platform has no
 * gesture or tappable-element insets, so those getters give the system window insets, and the
 * stable insets are the ones last set.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsImpl {

    public final WindowInsetsHolder insetsHolder;
    public final WindowInsets windowInsets;
    public Insets stableInsets;

    public WindowInsetsImpl(WindowInsetsHolder insetsHolder, WindowInsets windowInsets) {
        this.insetsHolder = insetsHolder;
        this.windowInsets = windowInsets;
    }

    public Insets getSystemGestureInsets() {
        return systemWindowInsets();
    }

    public Insets getMandatorySystemGestureInsets() {
        return systemWindowInsets();
    }

    public Insets getTappableElementInsets() {
        return systemWindowInsets();
    }

    public void setStableInsets(Insets stableInsets) {
        this.stableInsets = stableInsets;
    }

    private Insets systemWindowInsets() {
        return new Insets(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
    }
}
