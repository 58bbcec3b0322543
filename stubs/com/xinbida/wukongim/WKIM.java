/*
 * Stand-in for the IM SDK's entry point: holds the signed-in user's id and the local message store.
 * There is no connection to an IM server; messages arrive through MsgManager.saveSyncMsgs.
 */
package com.xinbida.wukongim;

import com.xinbida.wukongim.manager.MsgManager;

public class WKIM {
    private static final WKIM INSTANCE = new WKIM();
    private final MsgManager msgManager = new MsgManager();
    private String uid = "";

    public static WKIM getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK for the signed-in user. */
    public void init(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getUid() {
        return uid;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }
}
