/*
 * Creates a LoudnessCodecController for an audio session, delivering listener callbacks through
 * DirectExecutor.INSTANCE.
 */
package unnamed;

import android.media.LoudnessCodecController;

public abstract class LoudnessControllers {
    public static LoudnessCodecController createLoudnessController(int audioSessionId, LoudnessListener listener) {
        return LoudnessCodecController.create(
                audioSessionId,
                DirectExecutor.INSTANCE,
                listener);
    }
}
