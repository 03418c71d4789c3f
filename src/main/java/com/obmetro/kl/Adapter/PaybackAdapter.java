/*
 * Binds earnings records to rows: the kind of earning, the user it came from, the amount with two
 * decimals and the time. The adapter keeps its own copy of the rows; add appends a page and
 * refresh replaces them all, whatever list the caller passes.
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
import com.obmetro.kl.model.GetPaybackListModel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PaybackAdapter extends RecyclerView.Adapter<PaybackAdapter.ViewHolder> {

    private List<GetPaybackListModel> mlist;
    private Context context;
    /**
     * At least one integer digit and exactly two decimals: 3.456 shows as 3.46, 0.5 as 0.50 and 12
     * as 12.00.
     */
    private DecimalFormat df = new DecimalFormat("######0.00");

    public PaybackAdapter(Context context, List<GetPaybackListModel> mlist) {
        // Copied so add and refresh change only the adapter's list, never the caller's.
        this.mlist = new ArrayList<>(mlist);
        this.context = context;
    }

    @NonNull
    @Override
    public PaybackAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payback, parent, false);
        return new PaybackAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaybackAdapter.ViewHolder mholder, int i) {
        View myview = mholder.itemView;
        // Views are looked up on itemView at every bind; the ViewHolder keeps only the root.
        TextView type = myview.findViewById(R.id.payback_type);
        TextView user = myview.findViewById(R.id.payback_user);
        TextView money = myview.findViewById(R.id.payback_money);
        TextView time = myview.findViewById(R.id.payback_time);

        GetPaybackListModel model = mlist.get(i);
        type.setText(model.getType());
        user.setText(model.getUser_name());
        // Every amount gets a plus sign and the unit from the yuan string resource, so a ref_get
        // of 1.5 shows as +1.50 followed by that unit.
        money.setText("+" + df.format(model.getRef_get()) + context.getResources().getString(R.string.yuan));
        // datetime is in seconds.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.valueOf(model.getDatetime() * 1000L)));
    }

    @Override
    public int getItemCount() {
        // Never null once constructed, since the constructor always builds a new list.
        return mlist.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View myView;
        public ViewHolder(View myView) {
            super(myView);
            this.myView = myView;
        }
    }

    /**
     * Appends a page and notifies only the inserted range: with 20 rows and a page of 10,
     * positions 20 to 29 are announced, and an empty page announces nothing.
     */
    public void add(List<GetPaybackListModel> dataList) {
        int headPosition = mlist.size();
        mlist.addAll(dataList);
        notifyItemRangeInserted(headPosition, dataList.size());
    }

    /**
     * Clears the copy first, then fills it from data and redraws every row.
     */
    public void refresh(List<GetPaybackListModel> data) {
        mlist.clear();
        mlist.addAll(data);
        notifyDataSetChanged();
    }
}
