/*
 * Inserts a new entry in the shared video collection through MediaStore, copies the file's bytes
 * into it, and shows a toast with the outcome. On any exception, the half-made entry is deleted,
 * so the gallery never keeps a partial copy. Everything runs on the calling thread.
 */
package com.chat.uikit.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.chat.uikit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaSaveHelper {
    private MediaSaveHelper() {
    }

    /** Copies a local video into the device's gallery (Movies) and says whether it worked. */
    public static void saveLocalVideoFile(Activity activity, String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // An unknown extension gives a null MIME type, and the entry is then typed video/mp4.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, mime == null ? "video/mp4" : mime);
        // Places the entry in the Movies folder of shared storage.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = null;
        boolean saved = false;
        try {
            // insert returns null when no entry can be made; nothing is then copied and saved
            // stays false.
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // A null stream from openOutputStream makes transferTo throw, and the catch below
                // handles it like any other failure.
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    in.transferTo(out);
                }
                // Set only after both streams have closed without error, so a failure while
                // closing also counts as a failed save.
                saved = true;
            }
        } catch (Exception e) {
            Log.e("MediaSaveHelper", "save video failed path=" + path, e);
            if (uri != null) {
                // Deleting the inserted row keeps an empty or partial video out of the gallery.
                resolver.delete(uri, null, null);
            }
        }
        // The toast is shown on the calling thread, which therefore needs a Looper, as the main
        // thread has.
        Toast.makeText(activity, saved ? R.string.saved_to_gallery : R.string.save_failed, Toast.LENGTH_SHORT).show();
    }
}
