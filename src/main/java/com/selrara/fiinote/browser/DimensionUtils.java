/*
 * Static helpers for measuring text, rounding to multiples of five and converting dp to pixels.
 */
package com.selrara.fiinote.browser;

import android.content.res.Resources;
import android.graphics.Paint;

public final class DimensionUtils {

    static float textHeight(Paint paint) {
        return -paint.ascent() - paint.descent();
    }

    static int roundToFive(float value) {
        int sign = 1;
        boolean isNegative = value < 0.0F;
        if (isNegative) {
            sign = -1;
        }
        // Adds 4.9 to the magnitude, truncates to a multiple of 5, then restores the sign. So 12.0
        // gives 15, 10.05 gives 10, and -3.0 gives -5.
        return sign * (((int) ((isNegative ? -value : value) + 4.9F)) / 5 * 5);
    }

    static int dpToPx(float dp) {
        // Uses the system display density and rounds half up, e.g. 10 dp at density 2.625 gives
        // 26.75, truncated to 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }
}
