package unnamed;

import android.view.View;

/** Forwards a view click to its action. */
public final class ClickDelegate implements View.OnClickListener {
    public final ClickAction action;

    public ClickDelegate(ClickAction action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        this.action.run();
    }
}
