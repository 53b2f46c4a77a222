/*
 * Reads layout settings from app resources: whether column counts should be computed, and a target
 * column width converted to whole pixels for the current screen.
 */
package com.zalnevan.pjesma;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean shouldComputeColumns(Context context) {
        return context.getResources().getBoolean(R.bool.compute_columns);
    }

    /**
     * The width a column aims at, in pixels.
     */
    static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_column_width);
    }
}
