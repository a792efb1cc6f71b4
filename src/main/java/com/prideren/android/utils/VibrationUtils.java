/*
 * Plays one vibration pattern picked by an integer type.
 */
package com.prideren.android.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibration patterns by type: 0 one short, 1 one long, 2 two short, any other three short.
 */
public final class VibrationUtils {

    /**
     * Delays and on-times alternate in milliseconds, starting with a zero delay; {0,100,100,100}
     * is two 100 ms pulses.
     */
    private static final long[][] PATTERNS = {
            {0, 100},
            {0, 400},
            {0, 100, 100, 100},
            {0, 100, 100, 100, 100, 100},
    };

    private VibrationUtils() {
    }

    public static void vibrateWithType(Context context, int type) {
        // Out-of-range types, such as -1 or 7, take the last pattern; repeat -1 plays it once.
        long[] pattern = PATTERNS[type >= 0 && type < PATTERNS.length ? type : PATTERNS.length - 1];
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
    }
}
