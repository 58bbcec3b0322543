package com.chat.base.config;

import android.text.TextUtils;

public class WKApiConfig {
    /** The API server's address, ending in "/"; the app sets it at start. */
    public static String baseUrl = "";

    /** A relative path on the API server made absolute; http(s) addresses stay, empty gives "". */
    public static String getShowUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return baseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }
}
