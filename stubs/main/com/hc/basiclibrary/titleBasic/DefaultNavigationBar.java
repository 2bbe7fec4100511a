/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: a title bar with a
 * title, a loading mark and a right-hand text that acts as a button.
 */
package com.hc.basiclibrary.titleBasic;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultNavigationBar {
    private final TextView mRight;
    private final ProgressBar mLoading;

    private DefaultNavigationBar(Builder builder) {
        Context context = builder.mContext;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.rgb(33, 80, 150));
        bar.setPadding(24, 12, 24, 12);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setText(builder.mTitle);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mLoading = new ProgressBar(context);
        bar.addView(mLoading, new LinearLayout.LayoutParams(48, 48));
        mRight = new TextView(context);
        mRight.setTextColor(Color.WHITE);
        mRight.setText(builder.mRightText);
        mRight.setOnClickListener(builder.mRightListener);
        bar.addView(mRight);
        builder.mParent.addView(bar);
    }

    public void updateRight(String text) {
        mRight.setText(text);
        updateLoadingState(false);
    }

    public void updateLoadingState(boolean loading) {
        mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public static class Builder {
        private final Context mContext;
        private final ViewGroup mParent;
        private String mTitle;
        private String mRightText;
        private View.OnClickListener mRightListener;

        public Builder(Context context, ViewGroup parent) {
            mContext = context;
            mParent = parent;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setRightText(String text) {
            mRightText = text;
            return this;
        }

        public Builder setRightClickListener(View.OnClickListener listener) {
            mRightListener = listener;
            return this;
        }

        public DefaultNavigationBar builer() {
            return new DefaultNavigationBar(this);
        }
    }
}
