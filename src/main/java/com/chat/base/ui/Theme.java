package com.chat.base.ui;

import android.graphics.Bitmap;

public class Theme {
    /** The app's accent colour. */
    public static int colorAccount = 0xFF2F7BF6;

    /** A bitmap of the given size filled with one colour. */
    public static Bitmap createBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
