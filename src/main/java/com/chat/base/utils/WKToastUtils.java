/*
 * Shows short toasts through the application context, so no activity is needed, but
 * WKBaseApplication.init must have run first.
 */
package com.chat.base.utils;

import android.widget.Toast;

import com.chat.base.WKBaseApplication;

public class WKToastUtils {
    private static final WKToastUtils INSTANCE = new WKToastUtils();

    public static WKToastUtils getInstance() {
        return INSTANCE;
    }

    public void showToastNormal(String text) {
        Toast.makeText(WKBaseApplication.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
