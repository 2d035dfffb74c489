/*
 * Stream helpers: the platform API level, value scaling that does not overflow, clamping, and the
 * hash table capacity that holds a given number of elements without resizing.
 */
package unnamed;

import android.os.Build;

import androidx.media3.common.util.Util;

import java.math.RoundingMode;

public final class StreamUtils {

    /**
     * The platform API level.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Returns value * multiplier / divisor, rounded as roundingMode says.
     */
    public static long scaleLargeValue(long value, long multiplier, long divisor, RoundingMode roundingMode) {
        return Util.scaleLargeValue(value, multiplier, divisor, roundingMode);
    }

    /**
     * Returns value limited to the range min..max.
     */
    public static long constrainValue(long value, long min, long max) {
        return Util.constrainValue(value, min, max);
    }

    /**
     * The initial capacity at which a hash table with the default load factor of 0.75 holds
     * expectedSize elements without growing.
     */
    public static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) Math.ceil(expectedSize / 0.75d);
        }
        return Integer.MAX_VALUE;
    }
}
