package com.chat.base.msgitem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws one kind of chat message. The chat adapter picks the provider whose getItemViewType is the
 * message's type, makes its view once with getChatViewItem, then calls setData and
 * setMsgTimeAndStatus at each bind.
 */
public abstract class WKChatBaseProvider {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract int getItemViewType();

    public abstract View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from);

    public abstract void setData(int adapterPosition, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                                 WKChatIteMsgFromType from);

    public void setMsgTimeAndStatus(WKUIChatMsgItemEntity uiChatMsgItemEntity, View parentView,
                                    WKChatIteMsgFromType fromType) {
    }

    /** A long press is taken here, so it never ends as a tap; the message menu is not part of this program. */
    protected void addLongClick(View clickView, WKUIChatMsgItemEntity uiChatMsgItemEntity) {
        clickView.setOnLongClickListener(v -> true);
    }
}
