/*
 * Binds each found message to a row: the text field of the message's JSON content goes into
 * contentTv, and every case-insensitive occurrence of the search key gets a foreground span in
 * Theme.colorAccount. The key lives in one field, set by the constructor and by setSearchKey, and
 * convert reads it at bind time, so rows bound after setSearchKey use the new key.
 */
package com.chat.uikit.search;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;
import com.xinbida.wukongim.entity.WKMsg;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/** Rows of found messages: each message's text with every match of the search key, in any case, in the accent colour. */
public class SearchMsgResultAdapter extends BaseQuickAdapter<WKMsg, BaseViewHolder> {
    private String searchKey;

    public SearchMsgResultAdapter(String searchKey, List<WKMsg> list) {
        super(R.layout.item_search_msg_result, list);
        this.searchKey = searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    protected void convert(BaseViewHolder holder, WKMsg msg) {
        String text;
        try {
            // Content that is not JSON, or that has no content field, shows as an empty row
            // instead of failing the bind.
            text = new JSONObject(msg.content).optString("content");
        } catch (Exception e) {
            text = "";
        }
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(searchKey)) {
            String lower = text.toLowerCase(Locale.ROOT);
            String key = searchKey.toLowerCase(Locale.ROOT);
            // Each search resumes just past the previous match, so matches never overlap: key "aa"
            // in "aaaa" is marked at 0–2 and 2–4, never at 1–3.
            for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
                span.setSpan(new ForegroundColorSpan(Theme.colorAccount), i, i + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        holder.setText(R.id.contentTv, span);
    }
}
