/*
 * Adds gesture and tappable-element insets on top of WindowInsetsImpl. On its first call, each
 * getter converts the platform value from the inherited windowInsets and caches it in its own
 * field, so later calls return the same Insets object.
 */
package unnamed;

import android.view.WindowInsets;

/**
 * Extends {@link WindowInsetsImpl} with the gesture and tappable element insets of the underlying
 * {@link WindowInsets}, converted on first use and cached.
 */
public class WindowInsetsImplApi29 extends WindowInsetsImpl {
  /**
   * A null field means the value has not been converted yet, and each of the three caches fills on
   * its own.
   */
  public Insets systemGestureInsets = null;
  public Insets mandatorySystemGestureInsets = null;
  public Insets tappableElementInsets = null;

  public WindowInsetsImplApi29(WindowInsetsHolder insetsHolder,
                               WindowInsets windowInsets) {
    super(insetsHolder, windowInsets);
  }

  @Override
  public Insets getMandatorySystemGestureInsets() {
    if (mandatorySystemGestureInsets == null) {
      mandatorySystemGestureInsets =
          Insets.fromPlatformInsets(windowInsets.getMandatorySystemGestureInsets());
    }
    return mandatorySystemGestureInsets;
  }

  @Override
  public Insets getSystemGestureInsets() {
    if (systemGestureInsets == null) {
      systemGestureInsets = Insets.fromPlatformInsets(windowInsets.getSystemGestureInsets());
    }
    return systemGestureInsets;
  }

  @Override
  public Insets getTappableElementInsets() {
    if (tappableElementInsets == null) {
      tappableElementInsets = Insets.fromPlatformInsets(windowInsets.getTappableElementInsets());
    }
    return tappableElementInsets;
  }

  @Override
  public void setStableInsets(Insets stableInsets) {
  }
}
