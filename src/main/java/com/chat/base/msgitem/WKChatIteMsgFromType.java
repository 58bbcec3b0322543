package com.chat.base.msgitem;

/** Whether a chat message was received or sent by the signed-in user. */
public enum WKChatIteMsgFromType {
    RECEIVED, SEND
}
