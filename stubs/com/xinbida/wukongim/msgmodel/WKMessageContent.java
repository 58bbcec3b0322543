/*
 * Stand-in for the IM SDK's message content base: a content type and its JSON form.
 */
package com.xinbida.wukongim.msgmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class WKMessageContent {
    public int type;

    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }
}
