/*
 * Reports travel from whatever moves the bytes to whatever shows them only through the tag.
 * seekProgress, notifyUploadSuccess and notifyFail each look up the tag's listener at call time
 * and invoke it on the calling thread, or do nothing if none is registered. The maps are static
 * and concurrent, so the instance and static methods share them and can be called from any thread.
 */
package com.chat.base.net.ud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Upload and download progress by tag: one listener per tag, and the last progress seen, so that a
 * view bound again later can show where a transfer stands.
 */
public class WKProgressManager {
    public interface IProgress {
        void onProgress(Object tag, int progress);

        void onSuccess(Object tag, String path);

        void onFail(Object tag, String msg);
    }

    private static final WKProgressManager INSTANCE = new WKProgressManager();
    /**
     * A second registerProgress for the same tag replaces the first listener, so tags need a
     * stable equals and hashCode.
     */
    private static final Map<Object, IProgress> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<Object, Integer> LAST_PROGRESS = new ConcurrentHashMap<>();

    public static WKProgressManager getInstance() {
        return INSTANCE;
    }

    public void registerProgress(Object tag, IProgress listener) {
        LISTENERS.put(tag, listener);
    }

    public void unregisterProgress(Object tag) {
        // The tag's LAST_PROGRESS entry stays, so a view bound again later still reads the old
        // value.
        LISTENERS.remove(tag);
    }

    public void clearLastProgress(Object tag) {
        // Same as the static resetProgress.
        resetProgress(tag);
    }

    /** The last progress seen for the tag, 0 when none. */
    public static int getLastProgress(Object tag) {
        Integer progress = LAST_PROGRESS.get(tag);
        return progress == null ? 0 : progress;
    }

    public static void resetProgress(Object tag) {
        // Success and failure notices leave the entry in place; only this method removes it.
        LAST_PROGRESS.remove(tag);
    }

    public static void seekProgress(Object tag, int progress) {
        // The value is stored before the listener is called, so a listener that reads
        // getLastProgress gets the new value.
        LAST_PROGRESS.put(tag, progress);
        IProgress listener = LISTENERS.get(tag);
        if (listener != null) {
            listener.onProgress(tag, progress);
        }
    }

    public static void notifyUploadSuccess(Object tag, String path) {
        IProgress listener = LISTENERS.get(tag);
        if (listener != null) {
            listener.onSuccess(tag, path);
        }
    }

    public static void notifyFail(Object tag, String msg) {
        IProgress listener = LISTENERS.get(tag);
        if (listener != null) {
            listener.onFail(tag, msg);
        }
    }
}
