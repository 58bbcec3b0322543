package com.chat.base.utils;

import java.io.File;

public class WKFileUtils {
    private static final WKFileUtils INSTANCE = new WKFileUtils();

    public static WKFileUtils getInstance() {
        return INSTANCE;
    }

    /** Makes the folder and its parents when missing. */
    public void createFileDir(String path) {
        if (path != null) {
            new File(path).mkdirs();
        }
    }
}
