package com.chat.uikit.chat.manager;

public class WKSendMsgUtils {
    /** The WKProgressManager tag that a video message's upload progress is reported under. */
    public static String videoUploadTag(String clientMsgNO) {
        return "video_upload_" + clientMsgNO;
    }
}
