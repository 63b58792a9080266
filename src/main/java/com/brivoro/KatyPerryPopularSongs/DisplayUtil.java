/*
 * Static helpers that read the given context's current configuration and display metrics.
 * getScreenWidth ignores rotation: on a 1080 by 1920 display it returns 1080 in either
 * orientation.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /**
     * Columns are adjusted while the screen is held in landscape.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen held upright: the smaller side of the display, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
