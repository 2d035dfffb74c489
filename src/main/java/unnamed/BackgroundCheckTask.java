/*
 * Performs one check and posts its outcome to the activity's main handler for the callback. Mode 0
 * asks the shared DeviceRegistrar for playlists and, on success, applies a recovery entry built
 * from the response data. Mode 1 asks the registrar to restore recovery, and any other mode runs
 * an update check. The boolean modes report any thrown error as false and pass their mode number
 * on to BooleanResultTask. The update check hands a FileTask an UpdateInfo that may be null.
 */
package unnamed;

import android.content.Context;

import com.cymevia.player.MainActivity;

public final class BackgroundCheckTask implements Runnable {

    /**
     * Values 0 and 1 select the boolean checks; the three-argument constructor sets 2, which falls
     * through to the update check.
     */
    public final int mode;
    public final Context context;

    public final MainActivity activity;
    public final ResultCallback callback;

    @Override
    public void run() {
        ResultCallback $callback = this.callback;
        MainActivity $activity = this.activity;
        Context $context = this.context;

        switch (this.mode) {
            case 0:
                Object value;
                try {
                    final boolean connected;

                    DeviceRegistrar registrar = DeviceRegistrar.SHARED;

                    ApiResult requestDeviceApi0 = DeviceRegistrar.requestDeviceApi$default(registrar, $context, "playlists", null, null, 28);

                    // A failed request skips the recovery step and reports false.
                    if (requestDeviceApi0.success) {
                        connected = PlayerUtils.applyRecoveryEntry($context,
                                PlayerUtils.recoveryEntryFromPayload(requestDeviceApi0.data));
                    } else {
                        connected = false;
                    }

                    value = connected;
                } catch (Throwable th) {
                    value = new ErrorWrapper(th);
                }
                // An ErrorWrapper means some step threw, which is reported as false instead of
                // being propagated.
                final boolean connected$iv = (value instanceof ErrorWrapper) ? false : (boolean) value;
                // The result is posted to mainHandler rather than delivered here, so the callback
                // runs on that handler's thread.
                $activity.mainHandler.post(new BooleanResultTask($callback, connected$iv, 0));
                return;
            case 1:
                Object applied;
                try {
                    applied = DeviceRegistrar.SHARED.restoreRecoveryIfReady($context);
                } catch (Throwable th) {
                    applied = new ErrorWrapper(th);
                }
                final boolean status$iv = (applied instanceof ErrorWrapper) ? false : (Boolean) applied;
                $activity.mainHandler.post(new BooleanResultTask($callback, status$iv, 1));
                return;
            default:
                UpdateInfo update = null;
                try {
                    update = UpdateChecker.check($context);
                } catch (Exception ignored) {
                    // A failed update check leaves the update info empty.
                }
                // update stays null when the check threw, and the FileTask is still posted so the
                // callback hears back after a failed check.
                $activity.mainHandler.post(new FileTask($activity, update, $callback, 0));
        }
    }

    public BackgroundCheckTask(Context context, MainActivity activity, ResultCallback callback) {
        this.mode = 2;
        this.context = context;
        this.activity = activity;
        this.callback = callback;
    }

    public BackgroundCheckTask(MainActivity activity, Context context, ResultCallback callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
        this.callback = callback;
    }
}
