/*
 * Wraps a subclass's view binding in a vertical LinearLayout, so each such screen gets the same
 * bold, padded title row without declaring it in its own layout. The base class owns that layout
 * and the title TextView; subclasses only supply the binding and fill in the hooks.
 */
package com.chat.base.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.chat.base.utils.AndroidUtilities;

/**
 * A screen with a title bar above its view binding's root. After the content is set, the title is
 * given to setTitle, then initPresenter, initView and initListener run in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    protected VB wkVBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getViewBinding is called once, after super.onCreate, and kept in wkVBinding for the
        // hooks. Its root is added to the new layout below, so it must not already have a parent,
        // or addView throws.
        wkVBinding = getViewBinding();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleTv = new TextView(this);
        // Fifteen dp in pixels, rounded up by dp: at density 2.75 that is 41.25, which gives 42 px
        // on every side.
        int padding = AndroidUtilities.dp(15f);
        titleTv.setPadding(padding, padding, padding, padding);
        titleTv.setTextSize(17);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleTv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT height here makes the binding's root fill the height left below the title.
        layout.addView(wkVBinding.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(layout);
        // The hooks run only after setContentView, so the title and the binding's views are
        // already in the content view when setTitle and initView touch them.
        setTitle(titleTv);
        initPresenter();
        initView();
        initListener();
    }

    protected abstract VB getViewBinding();

    protected abstract void setTitle(TextView titleTv);

    protected abstract void initPresenter();

    protected abstract void initView();

    protected abstract void initListener();
}
