/*
 * Reads the channel and the target orderSeq from the intent extras. It copies the channel's
 * messages from WKIM's message manager into row entities and shows them in a RecyclerView through
 * ChatAdapter. While the screen lives, it listens for refreshed messages under a key of its own
 * and swaps changed ones into the list in place; onDestroy removes that listener.
 */
package com.chat.uikit.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

/** A channel's chat: its messages oldest first, scrolled to the message whose orderSeq it was given. */
public class ChatActivity extends AppCompatActivity {
    /**
     * Ties the refresh listener to this instance: the same key adds it in onCreate and removes it
     * in onDestroy.
     */
    private final String refreshKey = "chat_" + System.identityHashCode(this);
    private final List<WKUIChatMsgItemEntity> items = new ArrayList<>();
    private ChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra("channelId");
        // A missing channelType extra falls back to 1, and a missing tipsOrderSeq to 0.
        byte channelType = getIntent().getByteExtra("channelType", (byte) 1);
        long tipsOrderSeq = getIntent().getLongExtra("tipsOrderSeq", 0);
        int position = -1;
        for (WKMsg msg : WKIM.getInstance().getMsgManager().getChannelMsgs(channelId, channelType)) {
            // If several messages share the orderSeq, the last one wins, because position is
            // overwritten on each match.
            if (msg.orderSeq == tipsOrderSeq) {
                // items.size() before the add is the index this message is about to take.
                position = items.size();
            }
            items.add(new WKUIChatMsgItemEntity(msg));
        }
        RecyclerView recyclerView = new RecyclerView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(this, items);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        // With no match, the list opens at its last row, the newest message.
        layoutManager.scrollToPosition(position >= 0 ? position : items.size() - 1);
        // Updates move to the main thread, where the adapter and its list are changed.
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener(refreshKey, msg -> runOnUiThread(() -> {
            for (int i = 0; i < items.size(); i++) {
                // Rows are matched by clientMsgNO. Each matching row gets the new WKMsg and is
                // rebound; a message not already in the list is ignored.
                if (items.get(i).wkMsg.clientMsgNO.equals(msg.clientMsgNO)) {
                    items.get(i).wkMsg = msg;
                    adapter.notifyItemChanged(i);
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so no refresh reaches a finished screen's adapter.
        WKIM.getInstance().getMsgManager().removeRefreshMsgListener(refreshKey);
        super.onDestroy();
    }
}
