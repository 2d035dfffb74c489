/*
 * Media helpers: the platform API level, and timestamp scaling that does not overflow on large
 * values.
 */
package unnamed;

import android.os.Build;

import androidx.media3.common.util.Util;

import java.math.RoundingMode;

public final class Crc8Table {

    /**
     * The platform API level.
     */
    public static final int value = Build.VERSION.SDK_INT;

    /**
     * Returns timestamp * multiplier / divisor, rounded as roundingMode says.
     */
    public static long scaleLargeTimestamp(long timestamp, long multiplier, long divisor, RoundingMode roundingMode) {
        return Util.scaleLargeValue(timestamp, multiplier, divisor, roundingMode);
    }
}
