package com.lorlelor.ahmad;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen orientation and size.
 */
final class ScreenUtils {

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Height of the screen in pixels.
     */
    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
