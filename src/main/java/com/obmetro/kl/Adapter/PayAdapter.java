/*
 * Rows for the withdraw-method popup: the method's icon (a drawable id) and its name. The ListView's
 * item click picks the method.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.FirstNodeModel;

import java.util.List;

public class PayAdapter extends BaseAdapter {

    private Context context;
    private List<FirstNodeModel> mlist;

    public PayAdapter(Context context, List<FirstNodeModel> mlist) {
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pay, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.pay_icon);
        TextView name = convertView.findViewById(R.id.pay_name);
        FirstNodeModel model = mlist.get(position);
        // getIdentifier gives 0 for a missing drawable; the icon is then left empty.
        if (model.getRes() != 0) {
            icon.setImageResource(model.getRes());
        } else {
            icon.setImageDrawable(null);
        }
        name.setText(model.getName());
        return convertView;
    }
}
