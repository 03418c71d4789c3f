/*
 * Left column of the line picker: one row per category (favourites, free, recommended, then the
 * countries), showing its name. changeSelected marks one row as the current category.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.SelsctNodeModel;

import java.util.List;

public class LineOneAdapter extends BaseAdapter {

    private Context context;
    private List<SelsctNodeModel> mlist;
    private int selected = -1;

    public LineOneAdapter(Context context, List<SelsctNodeModel> mlist) {
        this.context = context;
        this.mlist = mlist;
    }

    public void changeSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlist.size();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_line_one, parent, false);
        }
        TextView name = convertView.findViewById(R.id.line_name);
        View mark = convertView.findViewById(R.id.line_mark);
        name.setText(mlist.get(position).getGetNodeModel().getCountry_zh());
        showSelected(convertView, name, mark, position == selected);
        return convertView;
    }

    /**
     * Shared with LineOneExAdapter: the selected row is white with a blue mark and text.
     */
    static void showSelected(View row, TextView name, View mark, boolean selected) {
        row.setBackgroundColor(Color.parseColor(selected ? "#ffffff" : "#f5f5f5"));
        name.setTextColor(Color.parseColor(selected ? "#00a7ff" : "#333333"));
        mark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
