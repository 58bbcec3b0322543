/*
 * Stand-in for the IM SDK's video content (type 5): the video, its cover, size in bytes and length
 * in seconds.
 */
package com.xinbida.wukongim.msgmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class WKVideoContent extends WKMessageContent {
    public String url;
    public String localPath;
    public String cover;
    public String coverLocalPath;
    public int width;
    public int height;
    public long second;
    public long size;

    public WKVideoContent() {
        type = 5;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = super.encodeMsg();
        try {
            jsonObject.put("url", url).put("localPath", localPath).put("cover", cover)
                    .put("coverLocalPath", coverLocalPath).put("width", width).put("height", height)
                    .put("second", second).put("size", size);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        localPath = jsonObject.optString("localPath");
        cover = jsonObject.optString("cover");
        coverLocalPath = jsonObject.optString("coverLocalPath");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        second = jsonObject.optLong("second");
        size = jsonObject.optLong("size");
        return this;
    }
}
