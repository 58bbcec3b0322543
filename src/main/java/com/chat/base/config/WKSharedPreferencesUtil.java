/*
 * Keeps strings and ints in one private preferences file, "wk_sp". Each key is prefixed with the
 * current IM uid and "_", so different users on one device keep separate values.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.WKBaseApplication;
import com.xinbida.wukongim.WKIM;

/** Settings kept apart for each signed-in user. */
public class WKSharedPreferencesUtil {
    private static final WKSharedPreferencesUtil INSTANCE = new WKSharedPreferencesUtil();

    public static WKSharedPreferencesUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        // Fetched again on each call through the stored app context. WKBaseApplication.init must
        // have run first; before that, getContext returns null and this line throws.
        return WKBaseApplication.getInstance().getContext().getSharedPreferences("wk_sp", Context.MODE_PRIVATE);
    }

    private String keyWithUID(String key) {
        // For uid "u1" and key "theme", the stored key is "u1_theme". The uid is read on every
        // call, so a change of user switches to that user's keys at once.
        return WKIM.getInstance().getUid() + "_" + key;
    }

    public String getSPWithUID(String key) {
        // A missing key gives an empty string here, and 0 from getIntWithUID.
        return sp().getString(keyWithUID(key), "");
    }

    public void putSPWithUID(String key, String value) {
        sp().edit().putString(keyWithUID(key), value).apply();
    }

    public int getIntWithUID(String key) {
        return sp().getInt(keyWithUID(key), 0);
    }

    public void putIntWithUID(String key, int value) {
        // apply writes to disk in the background, but a get right after it already sees the new
        // value.
        sp().edit().putInt(keyWithUID(key), value).apply();
    }
}
