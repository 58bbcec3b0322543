package com.chat.uikit;

import static com.chat.uikit.AppTestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.stubs.ApiServer;
import com.chat.uikit.search.ChannelChatSearchActivity;
import com.chat.uikit.search.SearchMediaAdapter;
import com.chat.uikit.search.SearchMsgResultAdapter;
import com.google.android.material.tabs.TabLayout;
import com.xinbida.wukongim.entity.WKMsg;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The README's start: the host's part and no more. It starts the API server stand-in on loopback,
 * syncs example/messages.json into the IM SDK stand-in, opens the chat-record search of channel
 * "team", types the keyword given as -Dkeyword, prints what the screen shows (rows or the empty
 * text, then the media tab's cells) and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer(MESSAGES);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        String keyword = System.getProperty("keyword", "");
        sync(MESSAGES);
        ChannelChatSearchActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "team", (byte) 2);
        ChannelChatSearchActivity screen = startNext(ChannelChatSearchActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TextView emptyTv = screen.findViewById(R.id.emptyTv);
        ((EditText) screen.findViewById(R.id.searchEt)).setText(keyword);
        // Waits until the empty text shows or every row's text contains the keyword, ignoring
        // case, so that stale rows are not printed; && binds tighter than ||.
        waitFor(() -> emptyTv.getVisibility() == View.VISIBLE || !((SearchMsgResultAdapter) list.getAdapter()).getData().isEmpty()
                && ((SearchMsgResultAdapter) list.getAdapter()).getData().stream().allMatch(m -> text(m).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))));
        System.out.println("Chat records of \"team\" with \"" + keyword + "\":");
        for (WKMsg msg : ((SearchMsgResultAdapter) list.getAdapter()).getData()) {
            System.out.println("  row: " + text(msg));
        }
        if (emptyTv.getVisibility() == View.VISIBLE) {
            System.out.println("  " + emptyTv.getText());
        }
        savePicture(screen.getWindow().getDecorView());

        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The adapter is read again after the switch because the tab change installs a different
        // one.
        SearchMediaAdapter media = (SearchMediaAdapter) list.getAdapter();
        waitFor(() -> !media.getAllItems().isEmpty());
        System.out.println("Photos & videos:");
        for (JSONObject cell : media.getAllItems()) {
            // Payload type 5 prints as a video and any other type as an image.
            System.out.println("  cell: " + (cell.getJSONObject("payload").optInt("type") == 5 ? "video " : "image ") + cell.optString("show_url"));
        }
    }

    /**
     * Extracts text the same way as SearchMsgResultAdapter: the content field of the JSON content,
     * or "" when the JSON does not parse.
     */
    private static String text(WKMsg msg) {
        try {
            return new JSONObject(msg.content).optString("content");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Lays the window out at a fixed 480 by 800 pixels and draws it into a bitmap, which holds
     * real pixels because of the NATIVE graphics mode. The target directory must already exist, or
     * the write throws.
     */
    private static void savePicture(View root) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
