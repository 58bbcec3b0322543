/*
 * Robolectric tests of the per-channel chat-record search screen. Typing a keyword lists matching
 * messages, newest first, with the match highlighted; tapping a row opens the chat at that
 * message; an unmatched keyword shows the empty text; and a full first page leads to a second
 * request on scroll. Each test opens the screen as the app does, through
 * ChannelChatSearchActivity.start from a plain activity followed by startNext, and reads the
 * results from the adapter that the screen installs.
 */
package com.chat.uikit;

import static com.chat.uikit.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.search.ChannelChatSearchActivity;
import com.chat.uikit.search.SearchMsgResultAdapter;
import com.xinbida.wukongim.WKIM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChannelChatSearchTest {
    /**
     * The screen is started from a throwaway host activity and then built from the intent that
     * start fired.
     */
    private ChannelChatSearchActivity open(String channelId) {
        ChannelChatSearchActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), channelId, (byte) 2);
        return startNext(ChannelChatSearchActivity.class);
    }

    private static SearchMsgResultAdapter rows(ChannelChatSearchActivity activity) {
        return (SearchMsgResultAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void keywordListsHighlightedRowsAndTapOpensChatAtMessage() throws Exception {
        sync(MESSAGES);
        ChannelChatSearchActivity activity = open("team");
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        TextView emptyTv = activity.findViewById(R.id.emptyTv);
        ((EditText) activity.findViewById(R.id.searchEt)).setText("HELLO");
        // The key is typed in upper case, so this also checks that both search and highlighting
        // ignore case.
        waitFor(() -> rows(activity).getData().size() == 2);
        assertEquals("team-3", rows(activity).getData().get(0).clientMsgNO);
        assertEquals("team-1", rows(activity).getData().get(1).clientMsgNO);
        assertEquals(View.GONE, emptyTv.getVisibility());
        waitFor(() -> recyclerView.findViewHolderForAdapterPosition(1) != null);
        TextView row = recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contentTv);
        Spanned text = (Spanned) row.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The row has exactly one span, and it covers the original-case "Hello", so the highlight
        // sits on the shown text.
        assertEquals("Hello", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        View firstRow = recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // The row is tapped twice in a row, but only one ChatActivity start may be queued.
        firstRow.performClick();
        firstRow.performClick();
        ChatActivity chat = startNext(ChatActivity.class);
        assertNull("a repeated tap within the interval is dropped",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("team", chat.getIntent().getStringExtra("channelId"));
        RecyclerView chatList = chatList(chat);
        // The tapped message, team-3, is expected at position 2 of the chat list, and its text is
        // checked below.
        waitFor(() -> ((LinearLayoutManager) chatList.getLayoutManager()).findViewByPosition(2) != null);
        TextView shown = ((LinearLayoutManager) chatList.getLayoutManager()).findViewByPosition(2).findViewById(R.id.contentTv);
        assertEquals("It is green, hello to the release", shown.getText().toString());

        ((EditText) activity.findViewById(R.id.searchEt)).setText("no such words");
        waitFor(() -> emptyTv.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(activity).getData().size());

        // A result that comes after the box has changed again is highlighted with its own keyword.
        ((EditText) activity.findViewById(R.id.searchEt)).setText("green");
        // Advancing the clock 250 ms lets the pending "green" search go out. waitForPost then
        // waits until its result is posted but does not run it, so that result is handled only
        // after the box has changed to "greens".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitForPost();
        ((EditText) activity.findViewById(R.id.searchEt)).setText("greens");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView greenRow = recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentTv);
        // Exactly one span shows that the late result was highlighted with "green"; with "greens"
        // the row's text would have no match and no span.
        assertEquals(1, ((Spanned) greenRow.getText()).getSpans(0, greenRow.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void fullPageAsksForTheNextAndShortPageStops() throws Exception {
        // Builds 25 text messages, "ping 1" to "ping 25", in channel "paging", with seq and
        // timestamp both equal to i, so p25 is the newest.
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 25; i++) {
            json.append(i > 1 ? "," : "").append("{\"channel_id\":\"paging\",\"channel_type\":2,\"message_seq\":").append(i)
                    .append(",\"client_msg_no\":\"p").append(i).append("\",\"from_uid\":\"u2\",\"timestamp\":").append(i)
                    .append(",\"payload\":{\"type\":1,\"content\":\"ping ").append(i).append("\"}}");
        }
        WKIM.getInstance().getMsgManager().saveSyncMsgs(json.append("]").toString());
        ChannelChatSearchActivity activity = open("paging");
        ((EditText) activity.findViewById(R.id.searchEt)).setText("ping");
        // The first page holds 20 rows; scrolling to the end must fetch the remaining 5, a short
        // page that has to clear hasMore.
        waitFor(() -> rows(activity).getData().size() == 20);
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        waitFor(() -> recyclerView.getChildCount() > 0);
        recyclerView.scrollBy(0, 100000);
        waitFor(() -> rows(activity).getData().size() == 25);
        // hasMore is private, so the test reads it by reflection.
        java.lang.reflect.Field hasMore = ChannelChatSearchActivity.class.getDeclaredField("hasMore");
        hasMore.setAccessible(true);
        assertFalse(hasMore.getBoolean(activity));
        assertEquals("p25", rows(activity).getData().get(0).clientMsgNO);
        assertEquals("p1", rows(activity).getData().get(24).clientMsgNO);
    }
}
