package com.chat.base;

import android.content.Context;

/**
 * The base module's hold on the running app: its context, given by the app's Application at start.
 */
public class WKBaseApplication {
    private static final WKBaseApplication INSTANCE = new WKBaseApplication();
    private Context context;

    public static WKBaseApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
