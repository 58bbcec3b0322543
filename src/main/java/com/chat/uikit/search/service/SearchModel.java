/*
 * Sends a JSON body to the API's search/global endpoint on a new background thread and hands the
 * outcome back on the main thread through ISearchListener. The singleton holds one main-looper
 * Handler. Each searchGlobal call starts its own thread and posts one onResult call, whether the
 * request succeeds, gets an error status or throws an exception.
 */
package com.chat.uikit.search.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKApiConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The API's search calls. */
public class SearchModel {
    public interface ISearchListener {
        /** On the main thread: the HTTP status (0 when there was no answer), its message and the body. */
        void onResult(int code, String msg, JSONObject resultBody);
    }

    private static final SearchModel INSTANCE = new SearchModel();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SearchModel getInstance() {
        return INSTANCE;
    }

    /** Posts the body to the API's global message search. */
    public void searchGlobal(JSONObject body, ISearchListener listener) {
        new Thread(() -> {
            int code = 0;
            String msg;
            JSONObject result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(WKApiConfig.baseUrl + "search/global").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                msg = connection.getResponseMessage();
                // Only a 200 answer has its body read; any other status reaches the listener with
                // a null body and the server's status message.
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        result = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                // On an exception the code keeps whatever status was read before it (0 if none),
                // and the message becomes the exception text, or "null" when the exception has
                // none.
                msg = String.valueOf(e.getMessage());
            }
            // The values are copied into effectively final locals so that the posted lambda can
            // capture them.
            int finalCode = code;
            String finalMsg = msg;
            JSONObject finalResult = result;
            mainHandler.post(() -> listener.onResult(finalCode, finalMsg, finalResult));
        }).start();
    }
}
