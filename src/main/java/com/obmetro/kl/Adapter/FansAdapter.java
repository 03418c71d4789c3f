/*
 * Binds fan rows (FansDataModel) to item_fans: name, inviter, device brand, profit earned from
 * the fan, the fan's own invite count and the registration date. add and refresh change the
 * caller's list in place, as WithdrawalRecordAdapter does.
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
import com.obmetro.kl.model.FansDataModel;

import java.text.SimpleDateFormat;
import java.util.List;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ViewHolder> {

    /**
     * Held by reference: add and refresh write into the list the caller passed in, so the caller
     * sees the same rows.
     */
    private List<FansDataModel> mlist;
    private Context context;

    public FansAdapter(Context context, List<FansDataModel> mlist) {
        this.mlist = mlist;
        this.context = context;
    }

    @NonNull
    @Override
    public FansAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fans, parent, false);
        return new FansAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FansAdapter.ViewHolder mholder, int i) {
        View myview = mholder.itemView;
        // The date line below multiplies by 1000L so the product is a long; 1,700,000,000 seconds
        // times 1000 would pass int's maximum of 2,147,483,647.
        FansDataModel fans = mlist.get(i);
        ((TextView) myview.findViewById(R.id.fan_user_name)).setText(fans.getUser_name());
        ((TextView) myview.findViewById(R.id.fan_inviter_name)).setText("邀请人：" + fans.getInviter_name());
        ((TextView) myview.findViewById(R.id.fan_brand)).setText("设备：" + fans.getBrand());
        ((TextView) myview.findViewById(R.id.fan_total_profit)).setText("贡献收益：" + fans.getTotal_profit());
        ((TextView) myview.findViewById(R.id.fan_total_invite)).setText("邀请人数：" + fans.getTotal_invite());
        // reg_date is in seconds.
        ((TextView) myview.findViewById(R.id.fan_reg_date)).setText(new SimpleDateFormat("yyyy-MM-dd").format(fans.getReg_date() * 1000L));
    }

    @Override
    public int getItemCount() {
        // mlist must not be null, as its size is read without a check.
        return mlist.size();
    }

    /**
     * Holds no view references; onBindViewHolder looks up each TextView on itemView at every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View myView) {
            super(myView);
        }
    }

    /**
     * Appends a page and announces only the new range, so rows already shown are not rebound: with
     * 10 rows and a page of 10, this notifies positions 10 to 19, and an empty page notifies a
     * range of zero.
     */
    public void add(List<FansDataModel> dataList) {
        int headPosition = mlist.size();
        mlist.addAll(dataList);
        notifyItemRangeInserted(headPosition, dataList.size());
    }

    /**
     * Replaces every row and rebinds the whole list, as old and new rows are not compared.
     */
    public void refresh(List<FansDataModel> data) {
        mlist.clear();
        mlist.addAll(data);
        notifyDataSetChanged();
    }
}
