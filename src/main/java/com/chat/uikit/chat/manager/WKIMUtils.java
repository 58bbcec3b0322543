package com.chat.uikit.chat.manager;

import android.content.Intent;

import com.chat.base.endpoint.entity.ChatViewMenu;
import com.chat.uikit.chat.ChatActivity;

public class WKIMUtils {
    private static final WKIMUtils INSTANCE = new WKIMUtils();

    public static WKIMUtils getInstance() {
        return INSTANCE;
    }

    /** Opens the chat screen of the menu's channel at the message whose orderSeq it names. */
    public void startChatActivity(ChatViewMenu menu) {
        Intent intent = new Intent(menu.activity, ChatActivity.class);
        intent.putExtra("channelId", menu.channelId);
        intent.putExtra("channelType", menu.channelType);
        intent.putExtra("tipsOrderSeq", menu.tipsOrderSeq);
        menu.activity.startActivity(intent);
    }
}
