/*
 * Bundles a Handler and a DispatchCallback with a mutable active flag that starts false.
 */
package unnamed;

import android.os.Handler;

public final class Dispatcher {

    public final DispatchCallback callback;

    public boolean active;

    public final Handler handler;


    public Dispatcher(Handler handler, DispatchCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }
}
