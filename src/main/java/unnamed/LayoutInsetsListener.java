package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps the trailer layout clear of the system bars and display cutout: the insets are added to
 * the dialog's own 12dp side and 8dp top and bottom padding.
 */
public final class LayoutInsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final TrailerDialog owner;

    public LayoutInsetsListener(int kind, TrailerDialog owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        TrailerDialog owner = this.owner;
        view.setPadding(owner.dpToPx(12) + safe.left, owner.dpToPx(8) + safe.top,
                owner.dpToPx(12) + safe.right, owner.dpToPx(8) + safe.bottom);
        return insets;
    }
}
