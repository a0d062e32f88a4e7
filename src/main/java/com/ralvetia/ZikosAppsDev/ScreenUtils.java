package com.ralvetia.ZikosAppsDev;

import android.content.Context;

/**
 * Screen facts used to size grids.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True when the screen's smallest width is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
