/*
 * Binds a list of title/content pairs to two-text rows for the basic info tab. Content is drawn in
 * red only for the SDK init row when its value is "false". Every other row takes the title's
 * colours.
 */
package com.qq.e.union.tools.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.union.tools.R;
import com.qq.e.union.tools.model.InfoItem;

import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ItemHolder> {

    /**
     * The adapter holds the list by reference, so changes to it appear only after the adapter is
     * notified.
     */
    public List<InfoItem> items;

    public InfoAdapter(List<InfoItem> infoItems) {
        items = infoItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.titleView.setText(items.get(position).title);
        holder.contentView.setText(items.get(position).content);

        // 设置初始化状态为false字体为红色
        if (items.get(position).title.equals("SDK初始化状态") && items.get(position).content.equals("false")) {
            holder.contentView.setTextColor(Color.RED);
        } else {
            // Copying the title's colour list resets a recycled holder that was red for an earlier
            // row.
            holder.contentView.setTextColor(holder.titleView.getTextColors());
        }
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gdt_text_item, parent, false);
        return new ItemHolder(view);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView contentView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            contentView = itemView.findViewById(R.id.item_content);
        }

    }

}
