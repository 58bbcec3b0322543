/*
 * Robolectric tests of video message bubbles, their download, upload progress and the full-screen
 * preview. Each chat test puts one type-5 message into the in-memory IM store with saveSyncMsgs,
 * opens that channel's chat screen and drives its first row. Video downloads are fetched from the
 * loopback ApiServer, which is started once for the whole class. That server and its counters are
 * shared by all tests, so download counts are read as differences. FileProvider's static cache is
 * emptied before each test, so content URIs are built against the current data folder.
 */
package com.chat.uikit;

import static com.chat.uikit.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.endpoint.entity.ChatViewMenu;
import com.chat.base.net.ud.WKProgressManager;
import com.chat.stubs.ApiServer;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChatVideoPreviewActivity;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.chat.uikit.chat.manager.WKSendMsgUtils;
import com.chat.uikit.chat.provider.WKVideoProvider;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Resolved against the working directory of the test run; a finished download and a gallery
     * save are both compared with this clip's bytes.
     */
    private static final File CLIP = new File("example/media/file/video/clip.mp4");
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer(MESSAGES);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** FileProvider keeps its roots from an earlier test's data folder: forget them. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // sCache is a static field of FileProvider, so it outlives the application Robolectric
        // builds for each test; getDeclaredField throws NoSuchFieldException if the library
        // renames it.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String video(String channel, String no, String from, int status, String payload) {
        // The payload argument is spliced in as raw JSON members after "type":5, so it must be
        // comma-separated key/value pairs with no leading comma; no value is escaped.
        return "{\"channel_id\":\"" + channel + "\",\"channel_type\":2,\"message_seq\":1,\"client_msg_no\":\"" + no
                + "\",\"from_uid\":\"" + from + "\",\"status\":" + status + ",\"timestamp\":1,\"payload\":{\"type\":5," + payload + "}}";
    }

    /** The chat screen of the channel, with the bubble of its only message laid out. */
    private static View openBubble(String channel) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WKIMUtils.getInstance().startChatActivity(new ChatViewMenu(caller, channel, (byte) 2, 1000, false));
        RecyclerView list = chatList(startNext(ChatActivity.class));
        // Rows are bound after layout rather than at once, so the test polls; position 0 is the
        // channel's only message.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static Intent waitForStart() throws Exception {
        // Peeking leaves the intent queued, so the polling does not consume it; the get that
        // follows removes it, so a later getNextStartedActivity check does not see it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tapDownloadsStoresLocalPathAndOpensPreview() throws Exception {
        WKIM.getInstance().getMsgManager().saveSyncMsgs("[" + video("video", "v1", "u2", 1,
                "\"url\":\"file/video/clip.mp4\",\"cover\":\"file/preview/clip.png\",\"width\":1920,\"height\":1080,\"second\":125,\"size\":8216") + "]");
        // An earlier download broke off: its part, header and all, is not taken for the video.
        File part = new File(com.chat.base.config.WKConstants.videoDir + "2/video/v1.mp4");
        part.getParentFile().mkdirs();
        // The part holds the first 5000 bytes of the clip, so it starts with the clip's real
        // header. Against the 8216 bytes the message claims it is about 61%, under the 95% that
        // downloadedFileValidation shows is needed, so the provider must fetch the video again.
        Files.write(part.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(CLIP.toPath()), 5000));
        View bubble = openBubble("video");
        View image = bubble.findViewById(R.id.imageView);
        // 176 wide and 99 high keep the 1920x1080 ratio: 176 × 1080 / 1920 = 99.
        assertEquals(176, image.getLayoutParams().width);
        assertEquals(99, image.getLayoutParams().height);
        assertNotNull(bubble.findViewWithTag("video_play"));
        // A length of 125 seconds is shown as minutes and seconds: 125 = 2 × 60 + 5.
        assertEquals("02:05", ((TextView) bubble.findViewWithTag("video_dur")).getText().toString());

        bubble.findViewById(R.id.imageLayout).performClick();
        Intent preview = waitForStart();
        assertEquals(ChatVideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        String path = preview.getStringExtra("video_url");
        // The preview is handed the full clip, not the 5000-byte part written above.
        assertArrayEquals(Files.readAllBytes(CLIP.toPath()), Files.readAllBytes(new File(path).toPath()));
        WKVideoContent stored = (WKVideoContent) WKIM.getInstance().getMsgManager().getWithClientMsgNO("v1").baseContentMsgModel;
        assertEquals(path, stored.localPath);
        // The local path is also written into the stored content JSON, so it survives a later
        // decode of the message.
        assertTrue(WKIM.getInstance().getMsgManager().getWithClientMsgNO("v1").content.contains("\"localPath\""));
    }

    @Test
    public void invalidDownloadIsTriedOnceMoreThenFails() throws Exception {
        WKIM.getInstance().getMsgManager().saveSyncMsgs("[" + video("badvideo", "v2", "u2", 1,
                "\"url\":\"file/preview/clip.png\",\"size\":8216") + "]");
        // fileCount counts only requests for files that exist, and every test adds to it, so only
        // the difference is checked.
        int before = server.fileCount.get();
        openBubble("badvideo").findViewById(R.id.imageLayout).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // A PNG served as the video fails validation; two fetches mean one retry after the first
        // bad download, and only then the failure toast.
        assertEquals(2, server.fileCount.get() - before);
        // Nothing was started, so a failed download does not open the preview.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void uploadProgressShowsAndGoesBackOnlyByMoreThan15() throws Exception {
        // Status 0 and no url mark a message that is still uploading.
        WKIM.getInstance().getMsgManager().saveSyncMsgs("[" + video("upload", "v3", "u1", 0,
                "\"width\":1080,\"height\":1920") + "]");
        View bubble = openBubble("upload");
        // A portrait 1080x1920 video is held to 280 high: 280 × 1080 / 1920 = 157.5, which is cut
        // down to 157 wide.
        assertEquals(157, bubble.findViewById(R.id.imageView).getLayoutParams().width);
        assertEquals(280, bubble.findViewById(R.id.imageView).getLayoutParams().height);
        TextView progressTv = bubble.findViewById(R.id.progressTv);
        String tag = WKSendMsgUtils.videoUploadTag("v3");
        // Progress is keyed by the tag built from the client message number, and the bubble of v3
        // reacts to that tag.
        WKProgressManager.seekProgress(tag, 60);
        assertEquals("60%", progressTv.getText().toString());
        WKProgressManager.seekProgress(tag, 50);
        // A drop from 60 to 50 is only 10, so the shown value stays at 60%.
        assertEquals("60%", progressTv.getText().toString());
        WKProgressManager.seekProgress(tag, 40);
        // A drop from 60 to 40 is 20, which is more than 15, so the lower value is shown.
        assertEquals("40%", progressTv.getText().toString());
        WKProgressManager.notifyUploadSuccess(tag, "");
        assertEquals(View.GONE, progressTv.getVisibility());
    }

    @Test
    public void downloadedFileValidation() throws Exception {
        // The check is private, so the test reaches it by reflection; invoke returns a boxed
        // Boolean, which assertEquals compares with true or false.
        Method valid = WKVideoProvider.class.getDeclaredMethod("isDownloadedVideoValid", File.class, long.class);
        valid.setAccessible(true);
        WKVideoProvider provider = new WKVideoProvider();
        File plain = File.createTempFile("plain", ".mp4");
        Files.write(plain.toPath(), new byte[9500]);
        // With a known size, the length alone decides, even for a file of zeros: 9500 of 10000 is
        // exactly 95% and passes, while 9500 of 10100 is about 94.1% and fails.
        assertEquals(true, valid.invoke(provider, plain, 10000L));
        assertEquals(false, valid.invoke(provider, plain, 10100L));
        assertEquals("an unknown size needs the ftyp header", false, valid.invoke(provider, plain, 0L));
        // With size 0, the real clip passes on its header.
        assertEquals(true, valid.invoke(provider, CLIP, 0L));
        assertEquals("below 95% of a known size, the header does not help", false, valid.invoke(provider, CLIP, 1000000L));
        File shortClip = File.createTempFile("short", ".mp4");
        Files.write(shortClip.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(CLIP.toPath()), 4095));
        // 4095 bytes of the real clip, header included, still fail when the size is unknown, so a
        // short file is not accepted on its header alone.
        assertEquals(false, valid.invoke(provider, shortClip, 0L));
    }

    @Test
    public void previewPlaysSavesAndClosesOnMissingFile() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(com.chat.base.config.WKConstants.videoDir + "clip.mp4");
        file.getParentFile().mkdirs();
        // Files.copy without a replace option throws FileAlreadyExistsException if clip.mp4 is
        // already in videoDir.
        Files.copy(CLIP.toPath(), file.toPath());
        ChatVideoPreviewActivity.start(caller, file.getAbsolutePath());
        ChatVideoPreviewActivity preview = startNext(ChatVideoPreviewActivity.class);
        assertFalse(preview.isFinishing());
        // The VideoView gets a content URI under the app's FileProvider authority with the video
        // root, not the raw file path.
        assertEquals("content://com.chat.uikit.fileProvider/video/clip.mp4",
                shadowOf((VideoView) preview.findViewById(R.id.videoView)).getVideoURIString());
        // The device's gallery: where its first new row's bytes go.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(preview.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        preview.findViewById(R.id.saveBtn).performClick();
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
        // Saving copies the file byte for byte into the new gallery row.
        assertArrayEquals(Files.readAllBytes(CLIP.toPath()), gallery.toByteArray());
        preview.findViewById(R.id.closeBtn).performClick();
        assertTrue(preview.isFinishing());

        // A path with no file behind it: the preview shows the failure toast and closes itself.
        ChatVideoPreviewActivity.start(caller, file.getAbsolutePath() + ".gone");
        ChatVideoPreviewActivity missing = startNext(ChatVideoPreviewActivity.class);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }
}
