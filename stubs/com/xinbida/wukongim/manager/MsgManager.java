/*
 * Stand-in for the IM SDK's message manager: a small in-memory local message store (no network).
 * It decodes each message's content JSON by its "type" through a content registry, and does the
 * real filtering, ordering (newest first by orderSeq) and paging for the searches the app makes.
 * saveSyncMsgs is the IM server's part: synced messages arrive in the store through it.
 */
package com.xinbida.wukongim.manager;

import android.text.TextUtils;

import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKImageContent;
import com.xinbida.wukongim.msgmodel.WKMessageContent;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class MsgManager {
    /** Called with a stored message whose content changed. */
    public interface IRefreshMsg {
        void onRefresh(WKMsg msg);
    }

    private final List<WKMsg> store = new ArrayList<>();
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    private final Map<String, IRefreshMsg> refreshListeners = new ConcurrentHashMap<>();

    public MsgManager() {
        registerContentMsg(WKImageContent.class);
        registerContentMsg(WKVideoContent.class);
    }

    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        try {
            contentTypes.put(contentClass.newInstance().type, contentClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The registered content model for the JSON's "type", decoded from it; null if none. */
    public WKMessageContent getMsgContentModel(String contentJson) {
        try {
            JSONObject jsonObject = new JSONObject(contentJson);
            Class<? extends WKMessageContent> contentClass = contentTypes.get(jsonObject.optInt("type"));
            return contentClass == null ? null : contentClass.newInstance().decodeMsg(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores messages as the IM server syncs them: a JSON array of objects with channel_id,
     * channel_type, message_seq, client_msg_no, from_uid, timestamp and payload (the content).
     */
    public void saveSyncMsgs(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            WKMsg msg = new WKMsg();
            msg.channelID = jsonObject.getString("channel_id");
            msg.channelType = (byte) jsonObject.getInt("channel_type");
            msg.messageSeq = jsonObject.optLong("message_seq");
            msg.orderSeq = jsonObject.optLong("order_seq", msg.messageSeq * 1000);
            msg.clientMsgNO = jsonObject.optString("client_msg_no");
            msg.fromUID = jsonObject.optString("from_uid");
            msg.timestamp = jsonObject.optLong("timestamp");
            msg.status = jsonObject.optInt("status", 1);
            JSONObject payload = jsonObject.optJSONObject("payload");
            msg.content = payload == null ? "" : payload.toString();
            msg.type = payload == null ? 0 : payload.optInt("type");
            msg.baseContentMsgModel = getMsgContentModel(msg.content);
            synchronized (store) {
                store.removeIf(m -> m.clientMsgNO.equals(msg.clientMsgNO));
                store.add(msg);
            }
        }
    }

    /** A channel's messages, oldest first, as the chat screen lists them. */
    public List<WKMsg> getChannelMsgs(String channelId, byte channelType) {
        List<WKMsg> list = query(m -> true, channelId, channelType, 0, Integer.MAX_VALUE);
        list.sort(Comparator.comparingLong(m -> m.orderSeq));
        return list;
    }

    public WKMsg getWithClientMsgNO(String clientMsgNO) {
        synchronized (store) {
            for (WKMsg msg : store) {
                if (msg.clientMsgNO.equals(clientMsgNO)) {
                    return msg;
                }
            }
        }
        return null;
    }

    /** The stored orderSeq of the channel's message with this messageSeq, or 0. */
    public long getMessageOrderSeq(long messageSeq, String channelID, byte channelType) {
        List<WKMsg> list = query(m -> m.messageSeq == messageSeq, channelID, channelType, 0, 1);
        return list.isEmpty() ? 0 : list.get(0).orderSeq;
    }

    /** The channel's messages whose text contains the keyword (ignoring case), newest first, one page (from 1). */
    public List<WKMsg> searchLocalInChannel(String channelId, byte channelType, String keyword,
                                            int[] contentTypes, int page, int limit) {
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        return query(m -> {
            String word = searchableWord(m);
            return isOfType(m, contentTypes) && !TextUtils.isEmpty(word) && word.toLowerCase(Locale.ROOT).contains(key);
        }, channelId, channelType, (Math.max(page, 1) - 1) * limit, limit);
    }

    /** The channel's messages of these types, newest first, older than oldestOrderSeq unless it is 0. */
    public List<WKMsg> searchMsgWithChannelAndContentTypes(String channelId, byte channelType,
                                                           long oldestOrderSeq, int limit, int[] contentTypes) {
        return query(m -> isOfType(m, contentTypes) && (oldestOrderSeq <= 0 || m.orderSeq < oldestOrderSeq),
                channelId, channelType, 0, limit);
    }

    /** The channel's messages of these types whose messageSeq is above the given one, newest first. */
    public List<WKMsg> searchLocalMediaNewerThan(String channelId, byte channelType, long messageSeq,
                                                 int[] contentTypes, int limit) {
        return query(m -> isOfType(m, contentTypes) && m.messageSeq > messageSeq, channelId, channelType, 0, limit);
    }

    /** Replaces a stored message's content; with refresh, the refresh listeners are told. */
    public void updateContentAndRefresh(String clientMsgNO, WKMessageContent content, boolean isRefreshUI) {
        WKMsg msg = getWithClientMsgNO(clientMsgNO);
        if (msg == null || content == null) {
            return;
        }
        msg.baseContentMsgModel = content;
        msg.content = content.encodeMsg().toString();
        if (isRefreshUI) {
            for (IRefreshMsg listener : refreshListeners.values()) {
                listener.onRefresh(msg);
            }
        }
    }

    public void addOnRefreshMsgListener(String key, IRefreshMsg listener) {
        refreshListeners.put(key, listener);
    }

    public void removeRefreshMsgListener(String key) {
        refreshListeners.remove(key);
    }

    private List<WKMsg> query(Predicate<WKMsg> filter, String channelId, byte channelType, int offset, int limit) {
        List<WKMsg> list = new ArrayList<>();
        synchronized (store) {
            for (WKMsg msg : store) {
                if (msg.channelID.equals(channelId) && msg.channelType == channelType && filter.test(msg)) {
                    list.add(msg);
                }
            }
        }
        list.sort((a, b) -> Long.compare(b.orderSeq, a.orderSeq));
        if (offset >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(offset, (int) Math.min(list.size(), (long) offset + limit)));
    }

    private static boolean isOfType(WKMsg msg, int[] contentTypes) {
        if (contentTypes == null) {
            return true;
        }
        for (int type : contentTypes) {
            if (msg.type == type) {
                return true;
            }
        }
        return false;
    }

    /** The text a search matches: the content JSON's "content" field. */
    private static String searchableWord(WKMsg msg) {
        try {
            return new JSONObject(msg.content).optString("content");
        } catch (Exception e) {
            return "";
        }
    }
}
