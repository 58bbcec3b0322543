/*
 * Maps act_channel_chat_search.xml's root LinearLayout and five child views, by id, onto final
 * fields. inflate builds the layout with no parent and hands it to bind, which casts the root and
 * looks up each id once. Callers then reach the views through the fields instead of repeated
 * findViewById calls.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;
import com.google.android.material.tabs.TabLayout;

/** View binding of act_channel_chat_search.xml, written as view binding generates it. */
public final class ActChannelChatSearchBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView emptyTv;
    public final RecyclerView recyclerView;
    public final LinearLayout searchBox;
    public final EditText searchEt;
    public final TabLayout tabLayout;

    private ActChannelChatSearchBinding(LinearLayout rootView, TextView emptyTv, RecyclerView recyclerView,
                                        LinearLayout searchBox, EditText searchEt, TabLayout tabLayout) {
        this.rootView = rootView;
        this.emptyTv = emptyTv;
        this.recyclerView = recyclerView;
        this.searchBox = searchBox;
        this.searchEt = searchEt;
        this.tabLayout = tabLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActChannelChatSearchBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false leaves the root unattached, ready for a caller
        // such as WKBaseActivity to add to its own layout. Layout params declared on the XML root
        // are not applied.
        return bind(inflater.inflate(R.layout.act_channel_chat_search, null, false));
    }

    public static ActChannelChatSearchBinding bind(View rootView) {
        // The root must be a LinearLayout, or the cast throws ClassCastException. An id missing
        // from the layout leaves its field null.
        return new ActChannelChatSearchBinding((LinearLayout) rootView, rootView.findViewById(R.id.emptyTv),
                rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.searchBox),
                rootView.findViewById(R.id.searchEt), rootView.findViewById(R.id.tabLayout));
    }
}
