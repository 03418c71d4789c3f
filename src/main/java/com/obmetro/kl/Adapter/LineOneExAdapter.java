/*
 * Left column of the exclusive line picker: one row per group, the first being the user's own
 * added nodes. changeSelected marks one row as the current group.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.ExclusiveNodeListModel;

import java.util.List;

public class LineOneExAdapter extends BaseAdapter {

    private Context context;
    private List<ExclusiveNodeListModel> mlist;
    /**
     * Starts at 0, so the first group, the user's own added nodes, shows as selected before
     * changeSelected is ever called.
     */
    private int selected = 0;

    public LineOneExAdapter(Context context, List<ExclusiveNodeListModel> mlist) {
        this.context = context;
        this.mlist = mlist;
    }

    public void changeSelected(int position) {
        selected = position;
        // Redraws every row so the old selection loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives an empty column instead of an error.
        return mlist == null ? 0 : mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Same row layout as LineOneAdapter, so showSelected finds the line_name and line_mark
            // views it expects.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_line_one, parent, false);
        }
        TextView name = convertView.findViewById(R.id.line_name);
        View mark = convertView.findViewById(R.id.line_mark);
        // Groups carry their own country name, unlike LineOneAdapter's rows, which wrap a node
        // model.
        name.setText(mlist.get(position).getCountry_zh());
        LineOneAdapter.showSelected(convertView, name, mark, position == selected);
        return convertView;
    }
}
