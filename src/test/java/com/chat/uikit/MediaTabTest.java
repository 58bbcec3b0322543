package com.chat.uikit;

import static com.chat.uikit.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chat.base.config.WKApiConfig;
import com.chat.stubs.ApiServer;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.search.ChannelChatSearchActivity;
import com.chat.uikit.search.ChannelMediaCache;
import com.chat.uikit.search.SearchMediaAdapter;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.xinbida.wukongim.WKIM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class MediaTabTest {
    private static ApiServer server;
    private static String serverData;

    /** The server holds the example's messages, moved to channel "media". */
    @BeforeClass
    public static void startServer() throws Exception {
        // Every "team" in the data becomes "media", so the server's copy forms its own channel;
        // later tests rename it again for their own channels.
        serverData = new String(Files.readAllBytes(MESSAGES.toPath())).replace("\"team\"", "\"media\"");
        File file = File.createTempFile("media", ".json");
        Files.write(file.toPath(), serverData.getBytes());
        server = AppTestSupport.startServer(file);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Opens the screen as the app would and selects the second tab, after which the shared
     * recyclerView's adapter is expected to be a SearchMediaAdapter.
     */
    private static SearchMediaAdapter openMediaTab(String channelId) {
        ChannelChatSearchActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), channelId, (byte) 2);
        ChannelChatSearchActivity activity = startNext(ChannelChatSearchActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        return (SearchMediaAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    private static long seqAt(SearchMediaAdapter adapter, int i) {
        return adapter.getAllItems().get(i).optLong("message_seq");
    }

    @Test
    public void gridMergesLocalAndServerMediaCachesAndOpensPreviewAndChat() throws Exception {
        // The local store lacks the server's image 5 and has image 7, which the server lacks.
        JSONArray local = new JSONArray(serverData);
        local.remove(4);
        local.put(new JSONObject(local.getJSONObject(1).toString()).put("message_seq", 7)
                .put("client_msg_no", "media-7").put("timestamp", 1767000400));
        WKIM.getInstance().getMsgManager().saveSyncMsgs(local.toString());

        SearchMediaAdapter adapter = openMediaTab("media");
        // Four cells are expected: local-only 7, server-only 5, and 4 and 2, which both sides
        // hold, newest first. A searchCount of 1 shows that one server request was made.
        waitFor(() -> adapter.getAllItems().size() == 4);
        assertEquals(7, seqAt(adapter, 0));
        assertEquals(5, seqAt(adapter, 1));
        assertEquals(4, seqAt(adapter, 2));
        assertEquals(2, seqAt(adapter, 3));
        assertEquals(1, server.searchCount.get());
        RecyclerView grid = adapter.getRecyclerView();
        waitFor(() -> grid.findViewHolderForAdapterPosition(3) != null);
        // The play icon marks seq 4's cell as a video and is hidden on seq 5's cell.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.videoPlayIv).getVisibility());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.videoPlayIv).getVisibility());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ViewPager2 pager = (ViewPager2) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The preview pages through all four cells and opens at the tapped index 1; a rising file
        // count shows that it fetched the media from the server.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> server.fileCount.get() > 0);
        preview.dismiss();

        grid.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        ChatActivity chat = startNext(ChatActivity.class);
        // A long press on seq 2's cell opens the chat with that message's order_seq of 2000 as
        // tipsOrderSeq.
        assertEquals(2000, chat.getIntent().getLongExtra("tipsOrderSeq", 0));

        SearchMediaAdapter again = openMediaTab("media");
        waitFor(() -> again.getAllItems().size() == 4);
        assertEquals("a fresh cache serves page 1 with no request", 1, server.searchCount.get());
    }

    @Test
    public void serverFailureStillShowsLocalMedia() throws Exception {
        WKIM.getInstance().getMsgManager().saveSyncMsgs(serverData.replace("\"media\"", "\"offline\""));
        // Port 1 on loopback is expected to refuse the connection, so the media request fails and
        // only the three local media messages remain.
        WKApiConfig.baseUrl = "http://127.0.0.1:1/";
        SearchMediaAdapter adapter = openMediaTab("offline");
        waitFor(() -> adapter.getAllItems().size() == 3);
        assertEquals(5, seqAt(adapter, 0));
    }

    @Test
    public void mediaLoadEndingAfterTheSwitchBackLeavesTheTextTabAlone() throws Exception {
        WKIM.getInstance().getMsgManager().saveSyncMsgs(serverData.replace("\"media\"", "\"late\""));
        // The handler blocks on this semaphore, so the media request stays open until the test
        // releases it, and then it answers 500 with no body.
        Semaphore answer = new Semaphore(0);
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", exchange -> {
            answer.acquireUninterruptibly();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        api.start();
        WKApiConfig.baseUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
        SearchMediaAdapter media = openMediaTab("late");
        ChannelChatSearchActivity activity = (ChannelChatSearchActivity) media.getRecyclerView().getContext();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).select();
        ((EditText) activity.findViewById(R.id.searchEt)).setText("no such words");
        View emptyTv = activity.findViewById(R.id.emptyTv);
        // The text tab now shows its empty text while the media request is still open.
        waitFor(() -> emptyTv.getVisibility() == View.VISIBLE);

        answer.release();
        // The media load is taken as finished once a cache entry exists for "late"; its posted
        // result is then run before the empty text is checked again.
        waitFor(() -> ChannelMediaCache.load(activity, "late", (byte) 2) != null);
        waitForPost();
        shadowOf(Looper.getMainLooper()).idle();
        api.stop(0);
        assertEquals(View.VISIBLE, emptyTv.getVisibility());
    }
}
