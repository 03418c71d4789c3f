/*
 * Binds purchase records to rows: plan name with its number and unit, the amount paid, the order
 * number and the time. The adapter keeps its own copy of the rows, so refresh works even when the
 * caller passes the list it got from an earlier load.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.BuyListModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BuyRecordAdapter extends RecyclerView.Adapter<BuyRecordAdapter.ViewHolder> {

    private List<BuyListModel> mlist;
    private Context context;

    public BuyRecordAdapter(Context context, List<BuyListModel> mlist) {
        this.mlist = new ArrayList<>(mlist);
        this.context = context;
    }

    @NonNull
    @Override
    public BuyRecordAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buy_record, parent, false);
        return new BuyRecordAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BuyRecordAdapter.ViewHolder mholder, int i) {
        View myview = mholder.itemView;
        TextView name = myview.findViewById(R.id.buy_name);
        TextView money = myview.findViewById(R.id.buy_money);
        TextView tradeno = myview.findViewById(R.id.buy_tradeno);
        TextView time = myview.findViewById(R.id.buy_time);

        BuyListModel model = mlist.get(i);
        name.setText(model.getClass_name() + " " + model.getNumber() + (model.getUnit() == null ? "" : model.getUnit()));
        money.setText(model.getTotal() + context.getResources().getString(R.string.yuan));
        tradeno.setText("订单号：" + model.getTradeno());
        // datetime is in seconds.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.valueOf(model.getDatetime() * 1000L)));
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View myView;
        public ViewHolder(View myView) {
            super(myView);
            this.myView = myView;
        }
    }

    public void refresh(List<BuyListModel> data) {
        mlist.clear();
        mlist.addAll(data);
        notifyDataSetChanged();
    }
}
