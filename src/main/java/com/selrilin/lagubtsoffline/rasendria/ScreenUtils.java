package com.selrilin.lagubtsoffline.rasendria;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    /**
     * True on large and extra large screens.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Compares only the size bits; UNDEFINED (0), SMALL and NORMAL are below LARGE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in pixels that the grid has on a normal phone screen.
     */
    static int getGridWidth(Context context) {
        // Converted to pixels for the current density; 360dp at mdpi is 360px.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
