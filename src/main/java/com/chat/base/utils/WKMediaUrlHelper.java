package com.chat.base.utils;

import android.os.Handler;
import android.os.Looper;

import com.chat.base.config.WKApiConfig;

public class WKMediaUrlHelper {
    public interface IResolveListener {
        void onResolved(String url);
    }

    /** Gives the address to download a media file from (on the main thread): "" for none. */
    public static void resolveDownloadUrlAsync(String url, IResolveListener listener) {
        String resolved = WKApiConfig.getShowUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> listener.onResolved(resolved));
    }
}
