/*
 * Rows for the app picker lists: the app icon, its label and a marker, "已添加" for an app already
 * chosen and "添加" for one that can be added. The ListView's item click does the work, so the row
 * children take no clicks or focus.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.AppInfo;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    private Context context;
    private List<AppInfo> mlist;

    public AppListAdapter(Context context, List<AppInfo> mlist) {
        this.context = context;
        this.mlist = mlist;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_applist, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.app_icon);
            holder.name = convertView.findViewById(R.id.app_name);
            holder.state = convertView.findViewById(R.id.app_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppInfo appInfo = mlist.get(position);
        holder.icon.setImageDrawable(appInfo.getIcon());
        holder.name.setText(appInfo.getName());
        if (appInfo.isSelected()) {
            holder.state.setText("已添加");
            holder.state.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.state.setText("添加");
            holder.state.setTextColor(Color.parseColor("#00a7ff"));
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView state;
    }
}
