/*
 * Holds one provider per message type in a SparseArray, filled once in the constructor and keyed
 * by each provider's getItemViewType. A row's view type is its message type only when a provider
 * is registered for it, so onCreateViewHolder always finds a provider for the viewType it gets.
 * The list is the caller's own, not a copy: the caller changes it and notifies the adapter.
 */
package com.chat.uikit.chat;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.uikit.chat.provider.WKTextProvider;
import com.chat.uikit.chat.provider.WKVideoProvider;
import com.xinbida.wukongim.WKIM;

import java.util.List;

/**
 * The chat screen's rows: each message goes to the provider whose getItemViewType is its type, and
 * any type without one goes to the text provider.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SparseArray<WKChatBaseProvider> providers = new SparseArray<>();
    private final List<WKUIChatMsgItemEntity> items;

    public ChatAdapter(Context context, List<WKUIChatMsgItemEntity> items) {
        this.items = items;
        // If two providers returned the same type, the later one would replace the earlier in the
        // array.
        for (WKChatBaseProvider provider : new WKChatBaseProvider[]{new WKTextProvider(), new WKVideoProvider()}) {
            provider.setContext(context);
            providers.put(provider.getItemViewType(), provider);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).wkMsg.type;
        // A type-2001 message has no registered provider, so its row is drawn by the text provider
        // as type 1.
        return providers.get(type) != null ? type : WKTextProvider.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view is built as RECEIVED, because one view type serves both directions and a
        // recycled view may later show a sent message. The real direction is applied at bind time.
        return new RecyclerView.ViewHolder(providers.get(viewType).getChatViewItem(parent, WKChatIteMsgFromType.RECEIVED)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WKUIChatMsgItemEntity entity = items.get(position);
        // Uses the holder's type rather than working it out again, so the provider that built the
        // view is the one that fills it.
        WKChatBaseProvider provider = providers.get(holder.getItemViewType());
        // A message counts as SEND when its fromUID equals the signed-in uid; getUid must not
        // return null.
        WKChatIteMsgFromType from = WKIM.getInstance().getUid().equals(entity.wkMsg.fromUID)
                ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
        provider.setData(position, holder.itemView, entity, from);
        // setData runs first, so the time and status step finds the view already filled.
        provider.setMsgTimeAndStatus(entity, holder.itemView, from);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
