package com.chat.base.utils;

import android.content.res.Resources;
import android.graphics.Point;

public class AndroidUtilities {
    /** The screen's size in pixels, set by the app at start. */
    public static Point displaySize = new Point();

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }
}
