package com.chat.base.msgitem;

import com.xinbida.wukongim.entity.WKMsg;

/** One row of the chat screen. */
public class WKUIChatMsgItemEntity {
    public WKMsg wkMsg;

    public WKUIChatMsgItemEntity(WKMsg wkMsg) {
        this.wkMsg = wkMsg;
    }
}
