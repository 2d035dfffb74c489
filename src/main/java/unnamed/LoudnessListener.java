/*
 * Receives the loudness parameter updates of a LoudnessCodecController.
 */
package unnamed;

import android.media.LoudnessCodecController;

public interface LoudnessListener extends LoudnessCodecController.OnLoudnessCodecUpdateListener {
}
