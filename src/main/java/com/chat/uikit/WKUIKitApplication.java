package com.chat.uikit;

import android.app.Application;
import android.util.DisplayMetrics;

import com.chat.base.WKBaseApplication;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConstants;
import com.chat.base.utils.AndroidUtilities;
import com.chat.uikit.chat.msgmodel.WKRedPacketContent;
import com.xinbida.wukongim.WKIM;

/**
 * Sets the app going. Its settings are the host's system properties: chat.api_base_url, the API
 * server's address ending in "/", and chat.uid, the signed-in user's id (signing in is not part of
 * this program).
 */
public class WKUIKitApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        WKBaseApplication.getInstance().init(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        AndroidUtilities.displaySize.set(metrics.widthPixels, metrics.heightPixels);
        WKConstants.videoDir = getFilesDir().getAbsolutePath() + "/wkVideos/";
        WKApiConfig.baseUrl = System.getProperty("chat.api_base_url", "");
        WKIM.getInstance().init(System.getProperty("chat.uid", ""));
        WKIM.getInstance().getMsgManager().registerContentMsg(WKRedPacketContent.class);
    }
}
