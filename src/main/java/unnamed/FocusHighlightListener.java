package unnamed;

import android.view.View;
import android.widget.Button;

/** Swaps a trailer dialog button's background between its plain and focused look. */
public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final Button button;
    public final TrailerDialog owner;

    public FocusHighlightListener(Button button, TrailerDialog owner) {
        this.button = button;
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        this.button.setBackground(TrailerDialog.createBackground(this.owner, hasFocus));
    }
}
