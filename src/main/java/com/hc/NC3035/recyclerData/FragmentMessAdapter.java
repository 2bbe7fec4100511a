/*
 * Shows each FragmentMessageItem's text in a row made from the given layout.
 */
package com.hc.NC3035.recyclerData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hc.NC3035.R;
import com.hc.NC3035.recyclerData.itemHolder.FragmentMessageItem;

import java.util.List;

/**
 * Keeps the caller's list itself, not a copy, so the caller must call the notify methods after
 * changing it.
 */
public class FragmentMessAdapter extends RecyclerView.Adapter<FragmentMessAdapter.Holder> {
    private final Context mContext;
    private final List<FragmentMessageItem> mList;
    private final int mLayoutId;

    public FragmentMessAdapter(Context context, List<FragmentMessageItem> list, int layoutId) {
        mContext = context;
        mList = list;
        mLayoutId = layoutId;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to parent so RecyclerView can add the row itself. The layout
        // must contain a TextView with id item_message_text.
        return new Holder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // getData is null for items built from bytes, and setText(null) shows an empty row.
        holder.mText.setText(mList.get(position).getData());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView mText;

        Holder(View itemView) {
            super(itemView);
            // Looked up once per holder so that each bind does not search the view tree again.
            mText = itemView.findViewById(R.id.item_message_text);
        }
    }
}
