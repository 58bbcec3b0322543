package com.chat.uikit.chat.msgmodel;

import android.text.TextUtils;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/** A red packet message's content (type 2001); its number is read from packet_no or packetNo. */
public class WKRedPacketContent extends WKMessageContent {
    public String packetNo;
    public String remark;
    public double amount;
    public int count;
    /** 1 when all of it has been taken. */
    public int status;
    /** 1 when the signed-in user has taken a share. */
    public int myClaimed;

    public WKRedPacketContent() {
        type = 2001;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = super.encodeMsg();
        try {
            jsonObject.put("packet_no", packetNo).put("remark", remark).put("amount", amount).put("count", count)
                    .put("status", status).put("my_claimed", myClaimed);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        packetNo = jsonObject.optString("packet_no");
        if (TextUtils.isEmpty(packetNo)) {
            packetNo = jsonObject.optString("packetNo");
        }
        remark = jsonObject.optString("remark");
        amount = jsonObject.optDouble("amount", 0);
        count = jsonObject.optInt("count");
        status = jsonObject.optInt("status");
        myClaimed = jsonObject.optInt("my_claimed");
        return this;
    }
}
