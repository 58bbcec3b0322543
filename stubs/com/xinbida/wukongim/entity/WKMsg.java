/*
 * Stand-in for the IM SDK's message entity: the fields this app reads and writes.
 */
package com.xinbida.wukongim.entity;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

public class WKMsg {
    public String clientMsgNO;
    public String channelID;
    public byte channelType;
    public String fromUID;
    public int type;
    /** 0 sending, 1 sent. */
    public int status;
    public long messageSeq;
    public long orderSeq;
    public long timestamp;
    /** The content JSON as stored. */
    public String content;
    public WKMessageContent baseContentMsgModel;
}
