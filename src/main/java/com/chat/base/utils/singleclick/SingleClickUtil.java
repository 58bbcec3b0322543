package com.chat.base.utils.singleclick;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Passes a tap on to its listener unless the same view was tapped less than INTERVAL ms before. */
public class SingleClickUtil {
    private static final long INTERVAL = 500;
    private static final Map<View, Long> LAST_CLICK = new WeakHashMap<>();

    public static synchronized void determineTriggerSingleClick(View view, View.OnClickListener listener) {
        long now = SystemClock.elapsedRealtime();
        Long last = LAST_CLICK.get(view);
        if (last != null && now - last < INTERVAL) {
            return;
        }
        LAST_CLICK.put(view, now);
        listener.onClick(view);
    }
}
