/*
 * Streams an HTTP response body into a file, on a new thread for each call. Every callback is
 * posted through a main-looper Handler, so the listener runs on the main thread. A call ends in
 * one of two ways: onSuccess once the whole body is written, or onFail for a status other than 200
 * or for any exception.
 */
package com.chat.base.net.ud;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a file over HTTP on its own thread; progress and the outcome reach the main thread. */
public class WKDownloader {
    private static final WKDownloader INSTANCE = new WKDownloader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WKDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once. The url is the tag passed to every callback, so one listener can tell
     * several downloads apart.
     */
    public void download(String url, String savePath, WKProgressManager.IProgress listener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // Only 200 counts. Any other status ends with onFail "HTTP <code>", and no file is
                // opened.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    mainHandler.post(() -> listener.onFail(url, "HTTP " + code));
                    return;
                }
                // This is -1 when the server sends no length; progress then stays 0 until
                // onSuccess.
                long total = connection.getContentLengthLong();
                // try-with-resources closes both streams, even when a read or write throws, before
                // the exception reaches the catch.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(savePath)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is a whole percent: 1,500 of 6,000 bytes gives 25. done*100 is
                        // computed in long, so large files do not overflow int.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // A post goes out only when the percent changes, not after every 8 KB
                        // read.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            mainHandler.post(() -> listener.onProgress(url, progress));
                        }
                    }
                }
                mainHandler.post(() -> listener.onSuccess(url, savePath));
            } catch (Exception e) {
                // getMessage can be null; String.valueOf turns that into the text "null".
                mainHandler.post(() -> listener.onFail(url, String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
