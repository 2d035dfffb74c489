package unnamed;

import android.content.DialogInterface;

/** A cancelled trailer dialog (Back) closes through the dialog's listener, like its Back button. */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final TrailerDialog owner;

    public CancelListener(TrailerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.owner.listener.onClose();
    }
}
