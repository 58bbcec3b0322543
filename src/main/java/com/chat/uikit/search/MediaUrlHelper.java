/*
 * Turns a media message, given either as JSON or as an SDK content object, into one string an
 * image loader can show. That string is an existing local file path when one is available, or else
 * a remote address passed through WKApiConfig.getShowUrl. Local files must exist and be non-empty
 * to count; covers and thumbnails come before the main media URL. Anything that cannot be resolved
 * yields an empty string, which callers treat as nothing to display.
 */
package com.chat.uikit.search;

import android.text.TextUtils;

import com.chat.base.config.WKApiConfig;
import com.xinbida.wukongim.msgmodel.WKImageContent;
import com.xinbida.wukongim.msgmodel.WKMessageContent;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import java.io.File;

import org.json.JSONObject;

/**
 * 从 JSON 消息 payload 解析可展示媒体 URL（远程或本地文件路径）。
 */
public final class MediaUrlHelper {

    private MediaUrlHelper() {
    }

    /**
     * Order of checks: a stored show_url, then localPath or local_path if that file exists with
     * data, then cover, thumb or coverLocalPath if it is an existing non-http path. Last comes the
     * first non-empty value among cover, url, videoUrl and content, made absolute. A message
     * without a payload returns "" even when it has show_url.
     */
    public static String resolveFromPayload(JSONObject displayMsg) {
        if (displayMsg == null) {
            return "";
        }
        JSONObject payload = displayMsg.optJSONObject("payload");
        if (payload == null) {
            return "";
        }
        String showUrl = displayMsg.optString("show_url", "");
        if (!TextUtils.isEmpty(showUrl)) {
            return showUrl;
        }
        String local = payload.optString("localPath", payload.optString("local_path", ""));
        if (!TextUtils.isEmpty(local)) {
            File file = new File(local);
            if (file.exists() && file.length() > 0) {
                return file.getAbsolutePath();
            }
        }
        String cover = firstNonEmpty(
                payload.optString("cover"),
                payload.optString("thumb"),
                payload.optString("coverLocalPath")
        );
        if (!TextUtils.isEmpty(cover) && !cover.startsWith("http") && new File(cover).exists()) {
            return cover;
        }
        // A cover that is neither http nor an existing file still takes priority here over url and
        // videoUrl.
        String remote = firstNonEmpty(
                cover,
                payload.optString("url"),
                payload.optString("videoUrl"),
                payload.optString("content")
        );
        return absolute(remote);
    }

    /**
     * Images use localPath, then url. Videos use coverLocalPath, then cover, then url, so a cover
     * image is preferred over the video address. Other content types give "".
     */
    public static String resolveFromContent(WKMessageContent content) {
        if (content instanceof WKImageContent) {
            WKImageContent image = (WKImageContent) content;
            if (!TextUtils.isEmpty(image.localPath)) {
                File file = new File(image.localPath);
                if (file.exists() && file.length() > 0) {
                    return file.getAbsolutePath();
                }
            }
            return absolute(image.url);
        }
        if (content instanceof WKVideoContent) {
            WKVideoContent video = (WKVideoContent) content;
            if (!TextUtils.isEmpty(video.coverLocalPath)) {
                File file = new File(video.coverLocalPath);
                if (file.exists() && file.length() > 0) {
                    return file.getAbsolutePath();
                }
            }
            if (!TextUtils.isEmpty(video.cover)) {
                if (!video.cover.startsWith("http") && new File(video.cover).exists()) {
                    return video.cover;
                }
                return absolute(video.cover);
            }
            return absolute(video.url);
        }
        return "";
    }

    /**
     * An absolute path that exists is returned unchanged. Everything else goes through getShowUrl,
     * which falls back to the raw input when its result is empty.
     */
    public static String absolute(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("/") && new File(url).exists()) {
            return url;
        }
        String resolved = WKApiConfig.getShowUrl(url);
        return !TextUtils.isEmpty(resolved) ? resolved : url;
    }

    public static boolean hasDisplayUrl(JSONObject msg) {
        return !TextUtils.isEmpty(resolveFromPayload(msg));
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
        }
        return "";
    }
}
