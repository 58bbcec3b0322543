package com.chat.base.config;

public class WKConstants {
    /** The folder that downloaded videos go in, ending in "/"; the app sets it at start. */
    public static String videoDir;
}
