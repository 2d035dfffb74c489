/*
 * Runnable that acts on an n80 according to mode: 0 sets R, 1 calls y(), and any other value
 * passes the target to A.a() unless X is set.
 */
package unnamed;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final n80 target;

    public DeferredAction(n80 n80, int i) {
        this.mode = i;
        this.target = n80;
    }

    @Override
    public final void run() {
        int i = this.mode;
        n80 n80 = this.target;
        switch (i) {
            case 0:
                n80.R = true;
                return;
            case 1:
                n80.y();
                return;
            default:
                if (!n80.X) {
                    dc0 dc0 = n80.A;
                    // getClass() throws NullPointerException if A is null, before a() is reached.
                    dc0.getClass();
                    dc0.a(n80);
                    return;
                }
                return;
        }
    }
}
