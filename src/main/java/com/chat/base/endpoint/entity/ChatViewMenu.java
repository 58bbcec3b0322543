package com.chat.base.endpoint.entity;

import android.app.Activity;

/**
 * What opening a chat needs: the channel, and the orderSeq of the message to scroll to (0 for none).
 */
public class ChatViewMenu {
    public final Activity activity;
    public final String channelId;
    public final byte channelType;
    public final long tipsOrderSeq;
    public final boolean isNewChat;

    public ChatViewMenu(Activity activity, String channelId, byte channelType, long tipsOrderSeq, boolean isNewChat) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.tipsOrderSeq = tipsOrderSeq;
        this.isNewChat = isNewChat;
    }
}
