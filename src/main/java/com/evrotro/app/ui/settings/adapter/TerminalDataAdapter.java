/*
 * Feeds a RecyclerView one text row per string in a list supplied by the caller. The adapter keeps
 * the list by reference, so the caller's later changes are read on the next count or bind.
 */
package com.evrotro.app.ui.settings.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koofy.evrotro.R;

import java.util.List;

public class TerminalDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<String> items;

    public class DataViewHolder extends RecyclerView.ViewHolder {

        public TextView dataText;

        public DataViewHolder(View itemView) {
            super(itemView);
            // Layout params are set here because onCreateViewHolder inflates the row with a null
            // parent. The rows fill the list's width and wrap their height.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dataText = (TextView) itemView.findViewById(R.id.tvDataItem);
        }
    }

    public TerminalDataAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only DataViewHolder instances, whatever
        // the view type.
        DataViewHolder vh = (DataViewHolder) holder;
        vh.dataText.setText(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View dataItemView = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.layout_terminal_data_item, null);
        return new DataViewHolder(dataItemView);
    }

}
