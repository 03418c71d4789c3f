/*
 * Binds a list of withdrawal records to rows inflated from withdrawal_record_item. Each row shows
 * a payout channel icon, a status text colored by state, the name, a formatted time and the amount
 * followed by a currency string. The caller owns the list passed to the constructor. add and
 * refresh change that same list in place and then notify the RecyclerView, so the caller's
 * reference sees every change. Optional click and long-click listeners must be registered before
 * binding, because they are attached to each row only as it is bound.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.WithdrawListModel;

import java.text.SimpleDateFormat;
import java.util.List;

public class WithdrawalRecordAdapter extends RecyclerView.Adapter<WithdrawalRecordAdapter.ViewHolder> {

    /**
     * The caller's list is held by reference, and getItemCount and binding read it directly.
     */
    private List<WithdrawListModel> mlist ;
    /**
     * Used only to look up string resources while binding.
     */
    private Context context;

    private WithdrawalRecordAdapter.OnItemClickListener mOnItemClickListener;
    private WithdrawalRecordAdapter.OnItemLongClickListener mOnItemLongClickListener;

    public WithdrawalRecordAdapter(Context context, List<WithdrawListModel> mlist){
        this.mlist = mlist;
        this.context = context;
    }

    public void setOnItemClickListener(WithdrawalRecordAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(WithdrawalRecordAdapter.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @NonNull
    @Override
    public WithdrawalRecordAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.withdrawal_record_item, parent, false);
        return new WithdrawalRecordAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final WithdrawalRecordAdapter.ViewHolder mholder, final int i) {
        View myview = mholder.itemView;
        // Listeners are attached on every bind, so a listener set after rows are already bound
        // reaches only rows bound after that.
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            mholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current layout position at click time instead of the
                    // bound index i, so the reported position stays correct after items shift
                    // without a rebind.
                    int position = mholder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(mholder.itemView, position);
                }
            });
        }
        if (mOnItemLongClickListener != null) {
            mholder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = mholder.getLayoutPosition();
                    mOnItemLongClickListener.onItemLongClick(mholder.itemView, position);
                    //表示此事件已经消费，不会触发单击事件
                    return true;
                }
            });
        }

        TextView name = (TextView) myview.findViewById(R.id.name);
        TextView status = (TextView) myview.findViewById(R.id.status);
        ImageView type = (ImageView)myview.findViewById(R.id.type);
        TextView money = (TextView)myview.findViewById(R.id.money);
        TextView time = (TextView)myview.findViewById(R.id.time);

        WithdrawListModel withdrawListModel = mlist.get(i);
        // The type string selects the icon; a type other than these three leaves the ImageView as
        // it was.
        if(withdrawListModel.getType().equals("alipay"))
        {
            type.setImageResource(R.drawable.zhifubao);
        }else if(withdrawListModel.getType().equals("bank"))
        {
            type.setImageResource(R.drawable.bankcard);
        }else if(withdrawListModel.getType().equals("paypal"))
        {
            type.setImageResource(R.drawable.paypal);
        }
        // Status 1 is in progress and 2 is done, and both show the plain label. Status 0 is
        // failure and shows the label, a full-width colon, then the server's reason. Statuses 2
        // and 0 share one text color.
        if(withdrawListModel.getStatus() == 1)
        {
            status.setText(context.getResources().getString(R.string.processing));
            status.setTextColor(Color.parseColor("#00a7ff"));
        }else if(withdrawListModel.getStatus() == 2)
        {
            status.setText(context.getResources().getString(R.string.processed));
            status.setTextColor(Color.parseColor("#999999"));
        }else if(withdrawListModel.getStatus() == 0)
        {
            status.setText(context.getResources().getString(R.string.processed_failed)+"："+withdrawListModel.getReason());
            status.setTextColor(Color.parseColor("#999999"));
        }
        name.setText(withdrawListModel.getName());
        // addtime is in seconds, and the long literal keeps the product in long range: 90 becomes
        // 90000 ms. It is formatted as year-month-day hour:minute in the device's default time
        // zone.
        time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.valueOf(withdrawListModel.getAddtime()*1000L)));
        money.setText(withdrawListModel.getMoney()+context.getResources().getString(R.string.yuan));
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    /**
     * Holds only the row view; child views are looked up again on each bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View myView;
        public ViewHolder(View myView) {
            super(myView);
            this.myView = myView;

        }
    }

    public void add(List<WithdrawListModel> dataList) {
        // Appends at the end: with 10 rows already present, the new batch starts at index 10.
        int headPosition = mlist.size();
        mlist.addAll(headPosition,dataList);
        notifyItemRangeInserted(headPosition, dataList.size());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public void refresh(List<WithdrawListModel> data) {
        // Removing the list's own elements from itself empties it but keeps the caller's list
        // object, and the new data is then copied in. notifyDataSetChanged rebinds every row.
        mlist.removeAll(mlist);
        mlist.addAll(data);
        notifyDataSetChanged();
    }

}
