/*
 * Shows images full screen in a Dialog whose whole content is a ViewPager2. Each page is an
 * ImageView, filled through GlideUtils from one entry of urls. The dialog's show and dismiss
 * events go to the caller's IImagePopupListener, so listener must not be null.
 */
package com.chat.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chat.base.glide.GlideUtils;

import java.util.List;

public class WKDialogUtils {
    public interface IImagePopupListener {
        void onShow();

        void onDismiss();
    }

    private static final WKDialogUtils INSTANCE = new WKDialogUtils();

    public static WKDialogUtils getInstance() {
        return INSTANCE;
    }

    /**
     * A full-screen preview of the images, one page each, swiped sideways and opened at position; a
     * tap closes it. imageViews and anchor are the grid's views that the images come from;
     * menuItems and menuListener are for a menu that this program has none of (null).
     */
    public void showImagePopup(Context context, List<Object> urls, List<ImageView> imageViews, ImageView anchor,
                               int position, Object menuItems, Object menuListener, IImagePopupListener listener) {
        // This platform theme gives a black, full-screen window with no title bar.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager2 pager = new ViewPager2(context);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Pages are built in code. Each fills the pager, fits the whole image on black
                // without changing its proportions, and closes the dialog when tapped.
                ImageView page = new ImageView(context);
                page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.setBackgroundColor(Color.BLACK);
                page.setOnClickListener(v -> dialog.dismiss());
                return new RecyclerView.ViewHolder(page) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
                // Each entry goes through String.valueOf, so urls may hold any objects whose
                // toString is an address; a null entry becomes the text "null".
                GlideUtils.getInstance().showImg(context, String.valueOf(urls.get(index)), (ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                // One page for each entry of urls.
                return urls.size();
            }
        });
        // Set after the adapter, so ViewPager2 knows how many pages exist; false jumps straight
        // there without a scroll animation.
        pager.setCurrentItem(position, false);
        dialog.setContentView(pager);
        // Both listeners are set before show, so onShow is not missed.
        dialog.setOnShowListener(d -> listener.onShow());
        dialog.setOnDismissListener(d -> listener.onDismiss());
        dialog.show();
    }
}
