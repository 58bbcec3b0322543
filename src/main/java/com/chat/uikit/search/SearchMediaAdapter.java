/*
 * Adapter that binds media message JSON objects to cells showing a thumbnail and, for video
 * messages, a play icon. setAllItems replaces the held list and pushes it to the adapter. Each
 * bind resolves the image source through MediaUrlHelper and loads it with Glide, or shows a blank
 * placeholder.
 */
package com.chat.uikit.search;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.glide.GlideUtils;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchMediaAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {

    private final List<JSONObject> allItems = new ArrayList<>();

    public SearchMediaAdapter() {
        super(R.layout.item_search_media_cell, new ArrayList<>());
    }

    public void setAllItems(List<JSONObject> items) {
        allItems.clear();
        if (items != null) {
            allItems.addAll(items);
        }
        setList(allItems);
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<JSONObject> getAllItems() {
        return allItems;
    }

    @Override
    protected void convert(BaseViewHolder helper, JSONObject item) {
        ImageView thumbIv = helper.getView(R.id.thumbIv);
        ImageView videoPlayIv = helper.getView(R.id.videoPlayIv);
        JSONObject payload = item != null ? item.optJSONObject("payload") : null;
        // The payload's type wins over the top-level type; a null item or missing fields give 0.
        int type = payload != null ? payload.optInt("type", item.optInt("type", 0)) : (item != null ? item.optInt("type", 0) : 0);
        // 类型 5 为视频消息，显示播放图标
        videoPlayIv.setVisibility(type == 5 ? View.VISIBLE : View.GONE);

        String url = MediaUrlHelper.resolveFromPayload(item);
        if (TextUtils.isEmpty(url)) {
            // Cancels a pending load and sets a 1×1 placeholder so a reused cell does not keep the
            // image of the item it showed before.
            Glide.with(getContext()).clear(thumbIv);
            thumbIv.setImageBitmap(Theme.createBitmap(1, 1, 0xffefefef));
        } else {
            GlideUtils.getInstance().showImg(getContext(), url, thumbIv);
        }
    }
}
