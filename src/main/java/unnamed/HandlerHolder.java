/*
 * A mutable holder that pairs a HandlerListener with a Handler; both start null.
 */
package unnamed;

import android.os.Handler;

public final class HandlerHolder {
    public HandlerListener listener;
    public Handler handler;
}
