/*
 * Stand-in for the IM SDK's image content (type 2).
 */
package com.xinbida.wukongim.msgmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class WKImageContent extends WKMessageContent {
    public String url;
    public String localPath;
    public int width;
    public int height;

    public WKImageContent() {
        type = 2;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = super.encodeMsg();
        try {
            jsonObject.put("url", url).put("localPath", localPath).put("width", width).put("height", height);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        localPath = jsonObject.optString("localPath");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        return this;
    }
}
